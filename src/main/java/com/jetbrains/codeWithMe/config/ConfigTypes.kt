/*
 * Declares empty serializable classes. Having no properties, each encodes as an empty object, and
 * under default Json settings any key inside one fails to decode as an unknown key. As plain
 * classes they compare by identity, which ConnectionConfig's generated equals then relies on.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
class Artifact

@Serializable
class Platform

@Serializable
class Bundle

@Serializable
class ProxyDetails

@Serializable
class Endpoint

@Serializable
class ExtraItem

@Serializable
class ConnectionSettings

@Serializable
class ReplyInfo

@Serializable
class ArtifactInfo

@Serializable
class SettingsInfo

@Serializable
class DescriptorInfo

@Serializable
class ArtifactList

@Serializable
class ConnectionProfile

@Serializable
class ProxyConfig

@Serializable
class HostConfig

@Serializable
class DeviceInfo

@Serializable
class ExtraInfo

@Serializable
class JreInfo

@Serializable
class LaunchInfo

@Serializable
class ProtocolOptions

@Serializable
class OptionsBundle

@Serializable
class SessionState
