// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private val edtDispatcher: CoroutineDispatcher by lazy {
  // Own thread; the platform uses AWT's event thread.
  Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "EDT").apply { isDaemon = true }
  }.asCoroutineDispatcher()
}

/** The UI dispatcher: one dedicated daemon thread. */
val Dispatchers.EDT: CoroutineDispatcher
  get() = edtDispatcher
