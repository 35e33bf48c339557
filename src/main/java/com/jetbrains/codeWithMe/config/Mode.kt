/*
 * A single-entry enum written by PathSerializer as its name; unknown names read as Unknown.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable(with = PathSerializer::class)
enum class Mode {
  Unknown
}
