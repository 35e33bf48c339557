/*
 * Declares a frame connection that reads frames from a channel and sends frames and errors back.
 * Frames are read one at a time until null, and the frame and error paths each have their own
 * buffer source.
 */
package com.intellij.platform.split.connection.transport.channel

import com.intellij.platform.split.connection.framing.channel.frame.Frame
import java.io.Closeable
import java.nio.channels.Channel

/**
 * A connection that reads frames from [channel] and passes them on, handed in by its transport.
 */
interface FrameConnection {
  val name: String
  val channel: Channel
  val frameChannel: BufferSource
  val errorChannel: BufferSource

  /**
   * The next frame, or null once the channel has no more.
   */
  suspend fun readFrame(): Frame?

  fun sendFrame(frame: Frame)

  /**
   * Reports a failure to the other side over the error path.
   */
  fun sendError(e: Throwable)

  interface BufferSource {
    // Each call returns a buffer that the caller must close.
    fun newReadBuffer(): Closeable
  }
}
