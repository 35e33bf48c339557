/*
 * Serializes a connection configuration of seventeen elements, indexed 0 to 16 in property order.
 * Reading goes through the mask constructor: bit i of the mask means element i was read, the five
 * required elements are checked first, and each optional element left unread takes its declared
 * default. Writing goes through write$Self, which always emits the required elements and emits an
 * optional one only when the encoder asks for defaults or the value differs from its default.
 * Indices, mask bits and defaults must match across both paths.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Connection configuration; [SerializerHolder] is its serializer, written out.
 * Properties follow the serializer's element order.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@Serializable(with = SerializerHolder::class)
data class ConnectionConfig(
  val firstString: String,
  val secondString: String,
  val transportKind: TransportKind,
  val thirdString: String? = null,
  val fourthString: String? = null,
  val firstSettings: ConnectionSettings,
  val secondSettings: ConnectionSettings,
  val firstFlag: Boolean = false,
  val settingsList: List<ConnectionSettings>? = null,
  val thirdSettings: ConnectionSettings? = null,
  val bundle: Bundle? = null,
  val capabilities: Set<Capability>? = null,
  val secondFlag: Boolean? = null,
  val fifthString: String? = null,
  val stringMap: Map<String, String>? = null,
  val sixthString: String? = null,
  val thirdFlag: Boolean? = null,
) {
  /**
   * Called by [SerializerHolder.deserialize] with the mask of the elements it read:
   * a missing required element raises [kotlinx.serialization.MissingFieldException], a missing optional one takes its default.
   */
  @Suppress("DEPRECATION_ERROR")
  constructor(
    seenMask: Int,
    firstString: String?,
    secondString: String?,
    transportKind: TransportKind?,
    thirdString: String?,
    fourthString: String?,
    firstSettings: ConnectionSettings?,
    secondSettings: ConnectionSettings?,
    firstFlag: Boolean,
    settingsList: List<ConnectionSettings>?,
    thirdSettings: ConnectionSettings?,
    bundle: Bundle?,
    capabilities: Set<Capability>?,
    secondFlag: Boolean?,
    fifthString: String?,
    stringMap: Map<String, String>?,
    sixthString: String?,
    thirdFlag: Boolean?,
    serializationConstructorMarker: SerializationConstructorMarker?,
  ) : this(
    run {
      // Running the check inside the first argument makes it the first thing evaluated. A missing
      // required element therefore raises MissingFieldException naming it, instead of a
      // NullPointerException from one of the !! assertions below.
      checkRequired(seenMask)
      // Once past the check, elements 0, 1, 2, 5 and 6 were all reported as read, so these !!
      // assert only values the deserializer supplied.
      firstString!!
    },
    secondString!!,
    transportKind!!,
    if (seenMask and 8 != 0) thirdString else null,
    if (seenMask and 16 != 0) fourthString else null,
    firstSettings!!,
    secondSettings!!,
    if (seenMask and 128 != 0) firstFlag else false,
    if (seenMask and 256 != 0) settingsList else null,
    if (seenMask and 512 != 0) thirdSettings else null,
    if (seenMask and 1024 != 0) bundle else null,
    if (seenMask and 2048 != 0) capabilities else null,
    if (seenMask and 4096 != 0) secondFlag else null,
    if (seenMask and 8192 != 0) fifthString else null,
    if (seenMask and 16384 != 0) stringMap else null,
    if (seenMask and 32768 != 0) sixthString else null,
    if (seenMask and 65536 != 0) thirdFlag else null,
  )

  companion object {
    // Elements 0, 1, 2, 5 and 6 are required.
    private const val REQUIRED_MASK = 0b1100111

    // Example: a mask of 0b0100111 (39) lacks bit 6, so 39 and 103 gives 39, not 103, and the
    // exception reports secondSettings. Optional bits, such as 8 for thirdString, never affect
    // this check.
    private fun checkRequired(seenMask: Int) {
      if (seenMask and REQUIRED_MASK != REQUIRED_MASK) {
        // Takes the element names from SerializerHolder.descriptor, so that descriptor's element
        // order must match the indices used here.
        throwMissingFieldException(seenMask, REQUIRED_MASK, SerializerHolder.descriptor)
      }
    }

    // With default Json settings, which do not encode defaults, a config whose optional properties
    // are all null or false writes only elements 0, 1, 2, 5 and 6.
    @JvmStatic
    fun `write$Self`(self: ConnectionConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.firstString)
      output.encodeStringElement(serialDesc, 1, self.secondString)
      // TransportKind's serializer is ModeSerializer, so this writes the entry name, and an
      // unrecognized name reads back as TransportKind.Unknown.
      output.encodeSerializableElement(serialDesc, 2, TransportKind.serializer(), self.transportKind)
      // Each condition mirrors that element's default in the primary constructor. If a default
      // changes, the condition here must change with it, or a skipped value can read back as a
      // different default.
      if (output.shouldEncodeElementDefault(serialDesc, 3) || self.thirdString != null) {
        output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.thirdString)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 4) || self.fourthString != null) {
        output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), self.fourthString)
      }
      output.encodeSerializableElement(serialDesc, 5, ConnectionSettings.serializer(), self.firstSettings)
      output.encodeSerializableElement(serialDesc, 6, ConnectionSettings.serializer(), self.secondSettings)
      // A true firstFlag is always written. False, its default, is written only when the encoder
      // encodes defaults, and it reads back as false either way.
      if (output.shouldEncodeElementDefault(serialDesc, 7) || self.firstFlag) {
        output.encodeBooleanElement(serialDesc, 7, self.firstFlag)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 8) || self.settingsList != null) {
        output.encodeNullableSerializableElement(serialDesc, 8, ListSerializer(ConnectionSettings.serializer()), self.settingsList)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 9) || self.thirdSettings != null) {
        output.encodeNullableSerializableElement(serialDesc, 9, ConnectionSettings.serializer(), self.thirdSettings)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 10) || self.bundle != null) {
        output.encodeNullableSerializableElement(serialDesc, 10, Bundle.serializer(), self.bundle)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 11) || self.capabilities != null) {
        // Because this is a Set, several names that decode to the same Capability entry collapse
        // into one element on reading.
        output.encodeNullableSerializableElement(serialDesc, 11, SetSerializer(Capability.serializer()), self.capabilities)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 12) || self.secondFlag != null) {
        output.encodeNullableSerializableElement(serialDesc, 12, Boolean.serializer(), self.secondFlag)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 13) || self.fifthString != null) {
        output.encodeNullableSerializableElement(serialDesc, 13, String.serializer(), self.fifthString)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 14) || self.stringMap != null) {
        output.encodeNullableSerializableElement(serialDesc, 14, MapSerializer(String.serializer(), String.serializer()), self.stringMap)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 15) || self.sixthString != null) {
        output.encodeNullableSerializableElement(serialDesc, 15, String.serializer(), self.sixthString)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 16) || self.thirdFlag != null) {
        output.encodeNullableSerializableElement(serialDesc, 16, Boolean.serializer(), self.thirdFlag)
      }
    }
  }
}
