/*
 * A single-entry enum written by ModeSerializer as its name; unknown names read as Unknown.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable(with = ModeSerializer::class)
enum class TransportKind {
  Unknown
}
