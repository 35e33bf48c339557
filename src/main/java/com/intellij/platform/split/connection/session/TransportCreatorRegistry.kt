/*
 * Races several transports and attaches the winner to the frame channel. connect launches one job
 * per creator on a shared nested lifetime and returns a future. Each finishing job calls
 * notifyCreatorFinished, which counts down and fails the future once all have finished and it is
 * still incomplete. attachTransportFor records the latest session and hands it to frameChannel,
 * and waitForConnectionFor resends pending frames and then checks that this session is still the
 * one attached.
 */
package com.intellij.platform.split.connection.session

import com.intellij.platform.split.connection.framing.FrameChannel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the [TransportCreator]s of a connection at once and attaches the sessions they make to [frameChannel].
 */
internal class TransportCreatorRegistry(private val frameChannel: FrameChannel) {
  /**
   * Holds the most recently attached session, read by waitForConnectionFor.
   */
  private val attachedSession = AtomicReference<ConnectionSession?>(null)

  /**
   * Launches one [ConnectSessionJob] per creator on [lifetime]; the future completes with the first session that
   * connects, or exceptionally once every creator has finished without one.
   */
  fun connect(lifetime: Lifetime, creators: List<TransportCreator>, logPrefix: String, tag: String): CompletableFuture<ConnectionSession> {
    val future = CompletableFuture<ConnectionSession>()
    // Counts the creators that have not finished yet; with an empty list no job runs and nothing
    // here completes the future.
    val counter = AtomicInteger(creators.size)
    // One nested lifetime covers every job, so terminating it, or the outer lifetime, stops them
    // all together.
    val lifetimeDefinition = lifetime.createNested()
    creators.forEachIndexed { index, creator ->
      val job = ConnectSessionJob(lifetimeDefinition, creator, logPrefix, index + 1, this, future, counter, tag)
      lifetimeDefinition.launch { job.run() }
    }
    return future
  }

  fun notifyCreatorFinished(
    counter: AtomicInteger,
    future: CompletableFuture<ConnectionSession>,
    tag: String,
    attempt: Int,
    logPrefix: String,
    connector: TransportCreator,
    lifetimeDefinition: LifetimeDefinition,
  ) {
    // Terminates the given definition, ending whatever runs on it.
    lifetimeDefinition.terminate()
    // Only the call that brings the counter to zero can fail the future. For example, with 3
    // creators the counter goes 3, 2, 1, 0 and the third finish decides. The isDone check leaves
    // an already won future alone.
    if (counter.decrementAndGet() == 0 && !future.isDone) {
      future.completeExceptionally(IOException("${logPrefix}no transport connected ($tag)"))
    }
  }

  fun attachTransportFor(logPrefix: String, session: ConnectionSession) {
    // Recorded before the transport is handed over, so a later check compares against this
    // session.
    attachedSession.set(session)
    frameChannel.setTransport(session)
  }

  /**
   * Resends the pending frames over [session]; true when that finished with [session] still attached.
   */
  suspend fun waitForConnectionFor(logPrefix: String, session: ConnectionSession): Boolean {
    frameChannel.resendPending(session)
    // An identity check; it returns false if another session was attached while the resend was
    // running.
    return attachedSession.get() === session
  }
}
