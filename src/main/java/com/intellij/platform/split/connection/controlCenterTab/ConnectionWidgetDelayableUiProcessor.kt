/*
 * Holds the UI thread back on purpose, to mimic a slow UI. A coroutine on the EDT blocks the
 * thread for the current delay and then yields. When no delay is set, it polls every 100 ms.
 * setDelay can be called from any thread and takes effect on the next loop pass, and the loop ends
 * when scope is cancelled.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Holds the UI dispatcher for the set delay, again and again, until [scope] ends ("delay ping UI").
 */
internal class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var delay: Duration = Duration.ZERO

  fun setDelay(duration: Duration) {
    delay = duration
  }

  fun launchUiDelaysProcessor() {
    scope.launch(Dispatchers.EDT) {
      while (isActive) {
        // The delay is read once per pass, so a change never splits a single pass.
        val current = delay
        if (current.isPositive()) {
          // Thread.sleep blocks the EDT thread itself, not only the coroutine, which is what holds
          // the UI back; for example, a delay of 200 ms freezes the UI for 200 ms on each pass.
          Thread.sleep(current.inWholeMilliseconds)
          // let the queued UI events run before holding the thread again
          yield()
        }
        else {
          // A suspending wait, so the EDT stays free while no delay is set, and a new delay is
          // picked up within 100 ms.
          delay(IDLE_TICK)
        }
      }
    }
  }

  private companion object {
    val IDLE_TICK: Duration = 100.milliseconds
  }
}
