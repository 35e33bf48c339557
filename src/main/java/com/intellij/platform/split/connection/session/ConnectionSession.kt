/*
 * Declares a connected transport session: a name, the job that runs it, an attempt number that can
 * be set, and access to its frame protocol.
 */
package com.intellij.platform.split.connection.session

import com.intellij.platform.split.connection.api.FrameProtocol
import kotlinx.coroutines.Job

/**
 * A connected transport, handed in by the [TransportCreator] that made it.
 */
interface ConnectionSession {
  val name: String

  /**
   * The job that runs this session; cancelling it ends the session.
   */
  val sequence: Job

  /**
   * Records which connection attempt this session belongs to.
   */
  fun setAttempt(attempt: Int)

  fun frameProtocol(): FrameProtocol
}
