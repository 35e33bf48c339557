package com.intellij.platform.split.connection.framing

/**
 * The connection failed with [throwable].
 */
data class ActiveValue(val throwable: Throwable) : Endpoint()
