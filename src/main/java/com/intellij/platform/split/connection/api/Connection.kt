/*
 * Declares a connection that can report its own name.
 */
package com.intellij.platform.split.connection.api

/**
 * A named connection.
 */
interface Connection {
  fun getName(): String
}
