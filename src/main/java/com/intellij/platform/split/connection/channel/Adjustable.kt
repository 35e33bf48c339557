/*
 * Declares something whose added delay can be changed at any time.
 */
package com.intellij.platform.split.connection.channel

import kotlin.time.Duration

/**
 * Something whose added delay can be set.
 */
interface Adjustable {
  fun setDelay(delay: Duration)
}
