// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler

/** A protocol endpoint; the module reads the scheduler it dispatches on. */
interface IProtocol {
  val scheduler: IScheduler
}
