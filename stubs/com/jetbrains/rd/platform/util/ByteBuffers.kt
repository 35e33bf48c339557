// Stand-in for the host IDE's rd platform glue: only the members this module calls.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer

/** Copies the buffer's remaining bytes into a new array, advancing its position to the limit. */
fun copyRemaining(buffer: ByteBuffer): ByteArray {
  val bytes = ByteArray(buffer.remaining())
  buffer.get(bytes)
  return bytes
}
