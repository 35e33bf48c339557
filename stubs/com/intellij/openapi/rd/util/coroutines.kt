// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Hands each fired value, in order, to [handler] in a coroutine on [context] that lives as long as [lifetime]. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) {
  val values = Channel<T>(Channel.UNLIMITED)
  lifetime.coroutineScope.launch(context) {
    for (value in values) {
      handler(value)
    }
  }
  advise(lifetime) { values.trySend(it) }
  lifetime.onTermination { values.close() }
}

/** Launches [action] in the lifetime's scope on a background dispatcher. */
fun Lifetime.launchNonUrgentBackground(action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(Dispatchers.Default, block = action)

/** Launches [action] as a child of this scope on the UI dispatcher. */
fun CoroutineScope.launchChildOnUi(action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.EDT, block = action)
