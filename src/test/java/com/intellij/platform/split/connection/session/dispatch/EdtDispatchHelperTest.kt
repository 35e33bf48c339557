/*
 * Tests which scheduler EdtDispatchHelper forwards to its delegate, and under which client id the
 * action runs. Each case builds a fake Owner, dispatches once through a recording delegate and
 * reads back the scheduler it received.
 */
package com.intellij.platform.split.connection.session.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class EdtDispatchHelperTest {
  private object OtherScheduler : IScheduler
  private object OwnerScheduler : IScheduler

  /**
   * Runs each action at once on the calling thread and records its scheduler, so a test sees both
   * the forwarded scheduler and the action's effects before dispatch returns.
   */
  private class RecordingHelper : IRdWireableDispatchHelper {
    val schedulers = mutableListOf<IScheduler?>()
    override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
      schedulers += scheduler
      action()
    }
  }

  /**
   * A null protocolScheduler gives a holder with no protocol. The current argument is what
   * currentScheduler returns.
   */
  private class Owner(private val protocolScheduler: IScheduler?, private val current: IScheduler?) : ConnectionRegistry {
    override val protocolHolder = object : ConnectionRegistry.ProtocolHolder {
      override val protocol: IProtocol? = protocolScheduler?.let { s -> object : IProtocol { override val scheduler = s } }
    }
    override val clientId = ClientId("owner")
    override fun currentScheduler(): IScheduler? = current
  }

  private fun dispatched(owner: Owner, scheduler: IScheduler?): IScheduler? {
    val delegate = RecordingHelper()
    EdtDispatchHelper(delegate, owner).dispatch(scheduler) {}
    // single fails the test unless the helper dispatched exactly once.
    return delegate.schedulers.single()
  }

  @Test
  fun `no scheduler takes the owner's scheduler only when the protocol runs on the EDT`() {
    // Of these three null-scheduler cases, only a protocol on EdtScheduler yields OwnerScheduler.
    // A protocol on another scheduler, or no protocol at all, yields null.
    assertSame(OwnerScheduler, dispatched(Owner(EdtScheduler, OwnerScheduler), null))
    assertNull(dispatched(Owner(OtherScheduler, OwnerScheduler), null))
    assertNull(dispatched(Owner(null, OwnerScheduler), null))
  }

  @Test
  fun `the EDT scheduler is redirected to the owner's scheduler, or kept when the owner has none`() {
    assertSame(OwnerScheduler, dispatched(Owner(null, OwnerScheduler), EdtScheduler))
    assertSame(EdtScheduler, dispatched(Owner(null, null), EdtScheduler))
  }

  @Test
  fun `any other scheduler is kept`() {
    assertSame(OtherScheduler, dispatched(Owner(EdtScheduler, OwnerScheduler), OtherScheduler))
  }

  @Test
  fun `the action runs under the owner's client id`() {
    var seen: ClientId? = null
    // ClientId.current reads a thread-local that defaults to "local", so seeing "owner" here shows
    // the helper set the owner's id around the action on this thread.
    EdtDispatchHelper(RecordingHelper(), Owner(null, null)).dispatch(OtherScheduler) { seen = ClientId.current }
    assertEquals(ClientId("owner"), seen)
  }
}
