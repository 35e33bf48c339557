/*
 * Publishes one shared Logger as a top-level value, reachable from Java as a static getter on the
 * ConnectionLogHolder class.
 */
@file:JvmName("ConnectionLogHolder")

package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.Logger

/**
 * The logger's category is taken from TransportCreatorRegistry rather than from this file.
 */
val logger: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)
