// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.reactive

/** A place where actions are dispatched (the module only passes schedulers around and compares them). */
interface IScheduler
