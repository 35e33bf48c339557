package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Represents all the information on a particular client build.
 */
@Serializable
data class ClientBuildInfo(val productCode: String,

                           val buildVersion: String,

                           @Suppress("unused")
                           @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client",
                                       level = DeprecationLevel.ERROR)
                           val clientUrl: String,
                           val compatibleClientUrl: String?,

                           @Suppress("unused")
                           @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre",
                                       level = DeprecationLevel.ERROR)
                           val jreUrl: String?,
                           val plugins: Set<Capability>,
                           val extraItems: List<ExtraItem>? = null,
                           val clientBuild: String? = null,
                           val jreBuild: String? = null)
