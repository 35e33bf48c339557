// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util

/** A value that may be absent. */
sealed class Maybe<out T> {
  object None : Maybe<Nothing>() {
    override fun toString(): String = "None"
  }

  data class Just<out T>(val value: T) : Maybe<T>()

  /** The value, or null for [None]. */
  val asNullable: T?
    get() = (this as? Just)?.value
}
