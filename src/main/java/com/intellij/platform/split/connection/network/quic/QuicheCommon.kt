/*
 * Helpers for calls into native quiche. They convert between Kotlin types and JNA types and turn
 * quiche's negative return codes into names or IOExceptions. A non-negative result means success,
 * and -1 (done) is reported by isQuicheErrDone separately from real failures.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

internal object QuicheCommon {
  /**
   * Done means there is no more work to do; assertQuicheError below still treats it as negative,
   * so callers that expect it must check isQuicheErrDone first.
   */
  private const val QUICHE_ERR_DONE = -1

  // enum quiche_error of quiche.h, by code
  private val errorNames = mapOf(
    QUICHE_ERR_DONE to "QUICHE_ERR_DONE",
    -2 to "QUICHE_ERR_BUFFER_TOO_SHORT",
    -3 to "QUICHE_ERR_UNKNOWN_VERSION",
    -4 to "QUICHE_ERR_INVALID_FRAME",
    -5 to "QUICHE_ERR_INVALID_PACKET",
    -6 to "QUICHE_ERR_INVALID_STATE",
    -7 to "QUICHE_ERR_INVALID_STREAM_STATE",
    -8 to "QUICHE_ERR_INVALID_TRANSPORT_PARAM",
    -9 to "QUICHE_ERR_CRYPTO_FAIL",
    -10 to "QUICHE_ERR_TLS_FAIL",
    -11 to "QUICHE_ERR_FLOW_CONTROL",
    -12 to "QUICHE_ERR_STREAM_LIMIT",
    -13 to "QUICHE_ERR_FINAL_SIZE",
    -14 to "QUICHE_ERR_CONGESTION_CONTROL",
    -15 to "QUICHE_ERR_STREAM_STOPPED",
    -16 to "QUICHE_ERR_STREAM_RESET",
    -17 to "QUICHE_ERR_ID_LIMIT",
    -18 to "QUICHE_ERR_OUT_OF_IDENTIFIERS",
    -19 to "QUICHE_ERR_KEY_UPDATE",
    -20 to "QUICHE_ERR_CRYPTO_BUFFER_EXCEEDED",
  )

  /**
   * Widens the Int to a size_t-sized NativeSize for the native length parameters.
   */
  fun toNativeSize(value: Int): NativeSize = NativeSize(value.toLong())

  /**
   * Any non-zero byte counts as true, which matches C's bool convention.
   */
  fun toBoolean(value: Byte): Boolean = value != 0.toByte()

  fun toByte(value: Boolean): Byte = if (value) 1 else 0

  /**
   * Compares the widened result, so both the Int and Long forms of -1 match.
   */
  fun isQuicheErrDone(result: Long): Boolean = result == QUICHE_ERR_DONE.toLong()

  /**
   * Unlisted codes get a generic name; for example, -42 gives "unknown quiche error -42".
   */
  fun getQuicheErrorName(code: Int): String = errorNames[code] ?: "unknown quiche error $code"

  /** Throws an [IOException] naming [what] and the error when [result] is a quiche error code. */
  fun assertQuicheError(what: String, result: Long) {
    // Zero and positive results pass, and any negative result throws; for example, -5 throws
    // "<what> failed: QUICHE_ERR_INVALID_PACKET".
    if (result < 0) {
      throw IOException("$what failed: ${getQuicheErrorName(result.toInt())}")
    }
  }
}
