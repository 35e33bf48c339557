package com.intellij.platform.split.connection.framing

/**
 * The connection is established.
 */
data object DisconnectedState : Endpoint()
