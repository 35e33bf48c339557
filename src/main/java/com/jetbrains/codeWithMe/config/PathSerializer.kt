/*
 * Serializes Mode by entry name; an unrecognized name reads as Mode.Unknown.
 */
package com.jetbrains.codeWithMe.config

class PathSerializer : FallbackEnumSerializer<Mode>(Mode.entries.toTypedArray(), Mode.Unknown)
