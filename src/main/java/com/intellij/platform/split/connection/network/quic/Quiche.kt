/*
 * Loads the native quiche library through JNA once, on first access, and shares it across callers.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.sun.jna.Native

internal object Quiche {
  /** The native library `quiche`, loaded through JNA on first use. */
  val library: QuicheLibrary by lazy { Native.load("quiche", QuicheLibrary::class.java) }
}
