/*
 * Declares the frame side of a transport: frames are sent synchronously, received frames are
 * awaited one at a time, and the protocol reports whether it is open.
 */
package com.intellij.platform.split.connection.api

import com.intellij.platform.split.connection.framing.channel.frame.ClosedFrame
import com.intellij.platform.split.connection.framing.channel.frame.Frame
import java.io.IOException

/**
 * The frame side of a transport, handed in with it.
 */
interface FrameProtocol {
  fun isOpen(): Boolean

  suspend fun receive(): ClosedFrame

  /**
   * A failed send surfaces as an IOException, so callers must handle it on every send.
   */
  @Throws(IOException::class)
  fun send(frame: Frame)
}
