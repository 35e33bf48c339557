/*
 * Declares an IOException that signals a QUIC timeout.
 */
package com.intellij.platform.split.connection.network.quic

import java.io.IOException

internal class QuicTimeoutException(message: String) : IOException(message)
