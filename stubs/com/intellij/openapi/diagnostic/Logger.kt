// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.diagnostic

/**
 * Writes each message with its level (and the throwable's stack trace) to standard error.
 * Debug and trace output are off.
 */
class Logger private constructor(private val category: String) {
  /**
   * Fixed false here, so debug and trace messages are dropped; the platform lets them be enabled
   * per category.
   */
  val isDebugEnabled: Boolean
    get() = false

  val isTraceEnabled: Boolean
    get() = false

  fun trace(message: String) {
    if (isTraceEnabled) write("TRACE", message, null)
  }

  fun debug(message: String) {
    debug(message, null)
  }

  fun debug(message: String, t: Throwable?) {
    if (isDebugEnabled) write("DEBUG", message, t)
  }

  fun info(message: String) {
    info(message, null)
  }

  fun info(message: String, t: Throwable?) {
    write("INFO", message, t)
  }

  fun warn(message: String?) {
    warn(message, null)
  }

  fun warn(t: Throwable) {
    warn(t.message, t)
  }

  fun warn(message: String?, t: Throwable?) {
    write("WARN", message, t)
  }

  fun error(message: String?) {
    error(message, null)
  }

  fun error(t: Throwable) {
    error(t.message, t)
  }

  fun error(message: String?, t: Throwable?) {
    write("ERROR", message, t)
  }

  private fun write(level: String, message: String?, t: Throwable?) {
    synchronized(System.err) {
      System.err.println("$level [$category] ${message ?: ""}")
      t?.printStackTrace(System.err)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}
