package com.intellij.platform.split.connection.framing.channel.frame

/**
 * A unit sent over a frame transport.
 */
interface Frame
