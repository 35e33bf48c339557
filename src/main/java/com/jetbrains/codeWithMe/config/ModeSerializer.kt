/*
 * Serializes TransportKind by entry name; an unrecognized name reads as TransportKind.Unknown.
 */
package com.jetbrains.codeWithMe.config

class ModeSerializer : FallbackEnumSerializer<TransportKind>(TransportKind.entries.toTypedArray(), TransportKind.Unknown)
