/*
 * Declares switching the delay on or off and setting a nullable interval.
 */
package com.intellij.platform.split.connection.channel

import kotlin.time.Duration

internal interface DelayController : Adjustable {
    fun setActive(state: Boolean)
    fun setInterval(delay: Duration?)
}
