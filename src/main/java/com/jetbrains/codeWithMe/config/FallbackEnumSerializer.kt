/*
 * Maps enum entries to their exact names and back, so formats see a plain string. Decoding never
 * fails on an unrecognized name.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an enum entry as its name; reads a name back, an unknown name as [fallback].
 */
open class FallbackEnumSerializer<T : Enum<T>>(private val values: Array<T>, private val fallback: T) : KSerializer<T> {
  /**
   * Named after the enum's Java class, for example com.jetbrains.codeWithMe.config.Mode for
   * PathSerializer.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(fallback.declaringJavaClass.name, PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: T) {
    encoder.encodeString(value.name)
  }

  override fun deserialize(decoder: Decoder): T {
    val name = decoder.decodeString()
    // The match is case-sensitive. With Mode's single entry, "Unknown" and "unknown" both give
    // Mode.Unknown, the latter only through the fallback.
    return values.firstOrNull { it.name == name } ?: fallback
  }
}
