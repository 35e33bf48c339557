/*
 * Holds a resend request carrying the number of the last frame received here.
 */
package com.intellij.platform.split.connection.framing.channel.frame

/**
 * Asks the remote side which frames it has, telling it that frames up to [number] were received here.
 */
class ResendRequestFrame private constructor(val number: Int) : ControlFrame {
  companion object {
    /**
     * The private constructor makes this the only way to create one.
     */
    fun of(number: Int): ResendRequestFrame = ResendRequestFrame(number)
  }
}
