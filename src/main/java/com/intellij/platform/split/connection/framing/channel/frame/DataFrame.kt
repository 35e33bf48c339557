/*
 * Holds a data frame: its own sequence number, the highest remote number it acknowledges, and its
 * payload.
 */
package com.intellij.platform.split.connection.framing.channel.frame

/**
 * A frame of payload [bytes], numbered [number], that acknowledges the remote frames up to [acknowledgedNumber].
 */
class DataFrame(private val number: Int, private val acknowledgedNumber: Int, val bytes: ByteArray) : Frame {
  fun number(): Int = number

  fun acknowledgedNumber(): Int = acknowledgedNumber

  /**
   * The payload length in bytes; it does not include the two numbers.
   */
  fun size(): Int = bytes.size
}
