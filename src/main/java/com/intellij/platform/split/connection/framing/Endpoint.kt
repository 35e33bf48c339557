package com.intellij.platform.split.connection.framing

/**
 * The state of a connection, held by [ObservableProperty].
 */
sealed class Endpoint
