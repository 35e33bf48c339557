// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A span of time that ends once. Actions registered on it run when it ends, in reverse order of registration.
 */
open class Lifetime protected constructor() {
  private val lock = Any()
  private val actions = ArrayList<() -> Unit>()
  internal var terminated = false
    private set

  /** Cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    val scope = CoroutineScope(SupervisorJob())
    onTermination { scope.cancel() }
    scope
  }

  /** Runs [action] when this lifetime ends, or at once if it has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  /** Registers [action] and returns true while alive; returns false (and doesn't run it) once ended. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    synchronized(lock) {
      if (terminated) return false
      actions.add(action)
      return true
    }
  }

  /** While alive, runs [opening] and registers [terminationAction]; returns the opening's result, or null once ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (terminated) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  /** A child lifetime that ends with this one (or on its own). */
  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminateNested: () -> Unit = { nested.terminate() }
    if (onTerminationIfAlive(terminateNested)) {
      nested.onTermination { synchronized(lock) { actions.remove(terminateNested) } }
    } else {
      nested.terminate()
    }
    return nested
  }

  internal fun terminateLifetime() {
    val toRun = synchronized(lock) {
      if (terminated) return
      terminated = true
      val list = actions.reversed()
      actions.clear()
      list
    }
    for (action in toRun) {
      try {
        action()
      } catch (e: Throwable) {
        System.err.println("Lifetime termination action failed: $e")
        e.printStackTrace()
      }
    }
  }
}

val Lifetime.isAlive: Boolean
  get() = !terminated

val Lifetime.isNotAlive: Boolean
  get() = terminated
