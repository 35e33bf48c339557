// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util

/** A named logger; [error] writes to standard error. */
class Logger(val category: String)

fun Logger.error(message: Any?, throwable: Throwable? = null) {
  /**
   * This stub prints every error with no level check, while rd's Logger.error passes the message
   * to the logger's log method at the error level.
   */
  System.err.println("ERROR [$category] $message")
  throwable?.printStackTrace()
}
