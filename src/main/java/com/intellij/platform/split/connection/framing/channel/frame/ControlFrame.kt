package com.intellij.platform.split.connection.framing.channel.frame

/**
 * A frame that controls the transport; it is sent only while the transport is open.
 */
interface ControlFrame : Frame
