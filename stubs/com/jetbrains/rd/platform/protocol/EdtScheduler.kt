// Stand-in for the host IDE's rd platform glue: only the members this module calls.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler

/** The scheduler of the UI thread. */
object EdtScheduler : IScheduler {
  /**
   * With only toString, this stub object cannot queue or run actions, while the platform's
   * EdtScheduler dispatches them onto the UI thread.
   */
  override fun toString(): String = "EdtScheduler"
}
