package com.intellij.platform.split.connection.framing.channel.frame

/**
 * The remote side's reply to a [ResendRequestFrame].
 */
interface StatusFrame : ClosedFrame {
  /**
   * Number of the last frame that the remote side has received.
   */
  fun confirmedFrameNumber(): Int
}
