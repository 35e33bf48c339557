/*
 * Gives read access to the current call's session token, which is stored per thread.
 */
package com.intellij.platform.split.connection.session.dispatch

object DispatchSettings {
  /**
   * Each thread sees only its own value, and it is null until set.
   */
  private val currentSessionToken = ThreadLocal<String?>()

  /**
   * The session token of the current call, or null when the call has none.
   */
  fun sessionToken(): String? = currentSessionToken.get()
}
