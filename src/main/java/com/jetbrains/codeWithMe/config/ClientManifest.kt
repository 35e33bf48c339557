/*
 * Holds a serializable description of one client build: its code and version, optional client,
 * JRE, launcher and debug artifacts, download URLs, required plugin capabilities and optional
 * launch arguments and working directory.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing, including jreUrl, legacyJreUrl and
 * the legacy URL fields, even though those fields cannot be read in code.
 */
@Serializable
data class ClientManifest(
  val clientCode: String,
  val clientVersion: String,
  val clientArtifact: Artifact? = null,
  val jreArtifact: Artifact? = null,
  val clientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val legacyClientUrl: String,
  val jreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val legacyJreUrl: String?,
  val platform: Platform? = null,
  val artifacts: List<Artifact>,
  val launcherArtifact: Artifact? = null,
  val bundle: Bundle? = null,
  val plugins: Set<Capability>,
  val extraArgs: String? = null,
  val workDir: String? = null,
  val debugArtifact: Artifact? = null
)
