/*
 * A single-entry enum whose serial form StatusSerializer defines.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable(with = StatusSerializer::class)
enum class Capability {
  Unknown
}
