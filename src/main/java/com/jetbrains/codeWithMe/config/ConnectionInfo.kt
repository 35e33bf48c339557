package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Serializable connection description: two URIs plus optional proxy, capabilities,
 * endpoints and settings.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val token: String? = null,
    @Serializable(with = UriSerializer::class)
    val primaryUri: URI,
    @Serializable(with = UriSerializer::class)
    val relayUri: URI,
    val proxy: ProxyDetails? = null,
    val capabilities: Set<Capability>,
    val sessionId: String? = null,
    val endpoints: List<Endpoint>,
    val port: Int? = null,
    val settings: ConnectionSettings? = null,
)
