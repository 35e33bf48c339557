package com.intellij.platform.split.connection.framing.channel.frame

/**
 * A frame received from the remote side (see [com.intellij.platform.split.connection.api.FrameProtocol.receive]).
 */
interface ClosedFrame : Frame
