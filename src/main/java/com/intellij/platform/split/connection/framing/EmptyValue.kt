package com.intellij.platform.split.connection.framing

/**
 * Not connected yet.
 */
data object EmptyValue : Endpoint()
