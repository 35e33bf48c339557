/*
 * Wraps a native quiche client config that is created when the object is constructed. Callers then
 * apply limits with setCommonSensibleOptions and ALPN protocols with setSupportedProtocols before
 * the pointer is used to connect. Both setters write into the same native config through the
 * shared library handle.
 */
package com.intellij.platform.split.connection.network.quic

import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.time.Duration

/** A native quiche config ([pointer]) for a client connection. */
internal class QuicheConfig {
  /**
   * Allocated with QUIC version 1 as soon as an instance exists.
   */
  val pointer: Pointer = Quiche.library.quiche_config_new(QUICHE_PROTOCOL_VERSION)

  /** Sets the idle timeout and the flow-control and stream limits a client needs to open its stream 4. */
  fun setCommonSensibleOptions(idleTimeout: Duration) {
    // quiche expects milliseconds; for example, 30 seconds becomes 30000.
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
    // The connection-wide flow-control window is 10,000,000 bytes.
    Quiche.library.quiche_config_set_initial_max_data(pointer, INITIAL_MAX_DATA)
    // Each bidirectional stream gets a 1,000,000-byte window in both directions, set here and on
    // the next line.
    Quiche.library.quiche_config_set_initial_max_stream_data_bidi_local(pointer, INITIAL_MAX_STREAM_DATA)
    Quiche.library.quiche_config_set_initial_max_stream_data_bidi_remote(pointer, INITIAL_MAX_STREAM_DATA)
    // Up to 100 streams of each kind, set here and on the next line.
    Quiche.library.quiche_config_set_initial_max_streams_bidi(pointer, INITIAL_MAX_STREAMS)
    Quiche.library.quiche_config_set_initial_max_streams_uni(pointer, INITIAL_MAX_STREAMS)
  }

  /** Sets the ALPN protocols in quiche's wire form: each protocol as its length byte followed by its bytes. */
  fun setSupportedProtocols(vararg protocols: String) {
    // Wire form example: "h3" becomes the bytes [2, 'h', '3'].
    val wire = ByteArrayOutputStream()
    for (protocol in protocols) {
      val bytes = protocol.toByteArray(Charsets.US_ASCII)
      // write(Int) keeps only the low byte, so each protocol name must be at most 255 bytes long.
      wire.write(bytes.size)
      wire.write(bytes)
    }
    val protos = wire.toByteArray()
    val result = Quiche.library.quiche_config_set_application_protos(pointer, protos, QuicheCommon.toNativeSize(protos.size))
    // A negative result from quiche throws an IOException instead of being ignored.
    QuicheCommon.assertQuicheError("quiche_config_set_application_protos", result.toLong())
  }

  private companion object {
    const val QUICHE_PROTOCOL_VERSION = 1
    const val INITIAL_MAX_DATA = 10_000_000L
    const val INITIAL_MAX_STREAM_DATA = 1_000_000L
    const val INITIAL_MAX_STREAMS = 100L
  }
}
