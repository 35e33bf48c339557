/*
 * Declares what a dispatch helper needs from a connection: its client id, a holder for the current
 * protocol, and the scheduler to run on.
 */
package com.intellij.platform.split.connection.session.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * The connection that an [EdtDispatchHelper] dispatches for; handed in by whoever makes the helper.
 */
interface ConnectionRegistry {
  val protocolHolder: ProtocolHolder

  val clientId: ClientId

  /**
   * The scheduler that this connection's calls run on now, or null when there is none.
   */
  fun currentScheduler(): IScheduler?

  interface ProtocolHolder {
    // null while no protocol is available.
    val protocol: IProtocol?
  }
}
