// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util

/** Holds the logger used for errors that have no other place to go. */
object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: Logger = Logger("default-error-logger")
}
