/*
 * Wraps an RD dispatch helper, rerouting EDT-bound dispatches to the owning registry's current
 * scheduler and running every action under the owner's client id; other members delegate.
 */
package com.intellij.platform.split.connection.session.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler

class EdtDispatchHelper(
  private val delegate: IRdWireableDispatchHelper,
  private val owner: ConnectionRegistry,
) : IRdWireableDispatchHelper by delegate {
  override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
    val sessionToken = DispatchSettings.sessionToken()
    // EDT-bound dispatches are redirected to the owner's current scheduler when one is available
    val resolvedScheduler = when {
      // Without a scheduler, a protocol on the EDT switches to the owner's scheduler, which may
      // itself be null.
      scheduler == null -> {
        val holderScheduler = owner.protocolHolder.protocol?.scheduler
        if (holderScheduler == EdtScheduler) owner.currentScheduler() else scheduler
      }
      // An explicit EDT scheduler is redirected only when no session token is set, and stays on
      // the EDT if the owner has none.
      sessionToken == null && scheduler == EdtScheduler -> owner.currentScheduler() ?: scheduler
      else -> scheduler
    }
    delegate.dispatch(resolvedScheduler) { invokeAction(owner, action) }
  }

  private fun invokeAction(owner: ConnectionRegistry, action: () -> Unit) {
    ClientId.withExplicitClientId(owner.clientId) { action() }
  }
}
