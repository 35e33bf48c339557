package com.intellij.platform.split.connection.framing

/**
 * The log line for a change of the connection state from [previous] to [current].
 */
fun describeState(previous: Endpoint?, current: Endpoint): String = "connection state: $previous -> $current"
