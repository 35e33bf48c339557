/*
 * Declares a connection that exposes a name, an observable connection state and a byte channel for
 * its traffic.
 */
package com.intellij.platform.split.connection.api

import com.intellij.platform.split.connection.framing.ObservableProperty
import java.nio.channels.ByteChannel

/**
 * A connection whose state is observed through [connected] and whose bytes go through [byteChannel].
 */
interface ObservableConnection {
  val name: String
  val connected: ObservableProperty
  val byteChannel: ByteChannel
}
