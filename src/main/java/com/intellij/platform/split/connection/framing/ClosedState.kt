package com.intellij.platform.split.connection.framing

/**
 * The connection is closed.
 */
data object ClosedState : Endpoint()
