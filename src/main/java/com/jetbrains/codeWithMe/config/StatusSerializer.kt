/*
 * Serializes Capability through FallbackEnumSerializer, passing every entry and Capability.Unknown
 * as its fallback.
 */
package com.jetbrains.codeWithMe.config

class StatusSerializer : FallbackEnumSerializer<Capability>(Capability.entries.toTypedArray(), Capability.Unknown)
