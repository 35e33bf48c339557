/*
 * Declares a QUIC stream that is driven through blocking deques. Producers put payloads into
 * toSendQueue and wake the transport through wakeupQueue, consumers take payloads from
 * receivedQueue, and connected reports the connection state.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.framing.ObservableProperty
import java.util.concurrent.BlockingDeque

/**
 * A stream carried over QUIC: payloads put into [toSendQueue] are sent, received payloads appear in [receivedQueue],
 * an element in [wakeupQueue] wakes the transport's thread up; [connected] follows the connection's state.
 */
abstract class QuicStreamTransport {
  abstract val name: String
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>
  abstract val connected: ObservableProperty
}
