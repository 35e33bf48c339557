// Stand-in for the host IDE's rd platform glue: only the members this module calls.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launches [block] in this lifetime's scope on [context]. When the lifetime ends, its termination hands the job to
 * [cancelAction], then waits up to [timeout] for the job to finish; the lifetime's scope, cancelled after that, stops
 * what is still running.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  cancelAction: (Job) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  // the scope is created (and its cancellation registered) before the action below, so the cancel action and the join run first
  val job = coroutineScope.launch(context + CoroutineName(name), block = block)
  onTermination {
    cancelAction(job)
    runBlocking { withTimeoutOrNull(timeout) { job.join() } }
  }
  return job
}
