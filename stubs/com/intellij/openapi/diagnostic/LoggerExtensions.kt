// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.progress.ProcessCanceledException
import kotlin.coroutines.cancellation.CancellationException

/** Builds the message only when debug output is on. */
inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

/** Builds the message only when trace output is on. */
inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The value, or null after logging the failure as an error; cancellation is passed on, not logged. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? {
  return onFailure { e ->
    if (e is ProcessCanceledException || e is CancellationException) throw e
    logger.error(e)
  }.getOrNull()
}
