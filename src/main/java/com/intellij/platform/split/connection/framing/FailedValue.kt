package com.intellij.platform.split.connection.framing

/**
 * A final state: no other state follows it.
 */
data object FailedValue : Endpoint()
