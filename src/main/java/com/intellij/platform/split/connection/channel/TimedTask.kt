/*
 * Pairs a frame with a Long deadline; neither is validated here.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.platform.split.connection.framing.channel.frame.Frame

private class TimedTask(val frame: Frame, val deadline: Long)
