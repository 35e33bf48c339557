// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.util.reactive.IScheduler

/** Dispatches incoming actions on a scheduler. */
interface IRdWireableDispatchHelper {
  fun dispatch(scheduler: IScheduler?, action: () -> Unit)
}
