// Stand-in for the host IDE's rd platform glue: only the members this module calls.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  private const val JOIN_TIMEOUT_MS = 1000L

  /** Interrupts [thread] and waits a bounded time for it to end. */
  @JvmStatic
  fun gracefullyJoinThread(thread: Thread) {
    thread.interrupt()
    if (thread !== Thread.currentThread()) {
      thread.join(JOIN_TIMEOUT_MS)
    }
  }
}
