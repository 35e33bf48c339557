/*
 * Declares the states of a client's wire.
 */
package com.intellij.platform.split.connection.transport

import org.jetbrains.annotations.ApiStatus

/**
 * State of a client's wire.
 */
@ApiStatus.Internal
enum class WireConnectionState {
  INITIAL,
}
