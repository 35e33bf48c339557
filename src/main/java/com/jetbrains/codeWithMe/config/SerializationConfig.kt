/*
 * Registers contextual serializers for the configuration and protocol types in one module and
 * builds two Json instances. json uses that module, with pretty printing, lenient parsing,
 * skipping of unknown keys, a custom class discriminator and encoded defaults. altJson only
 * relaxes parsing and does not use the module.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

object SerializationConfig {
  val serializersModule: SerializersModule = SerializersModule {
    contextual(ConnectionSettings::class, ConnectionSettings.serializer())
    contextual(ReplyInfo::class, ReplyInfo.serializer())
    contextual(ArtifactInfo::class, ArtifactInfo.serializer())
    contextual(SettingsInfo::class, SettingsInfo.serializer())
    contextual(DescriptorInfo::class, DescriptorInfo.serializer())
    contextual(ArtifactList::class, ArtifactList.serializer())
    // These three types are mapped to hand-written serializer classes, not generated ones.
    contextual(Capability::class, StatusSerializer())
    contextual(TransportKind::class, ModeSerializer())
    contextual(Mode::class, PathSerializer())

    contextual(ConnectionConfig::class, ConnectionConfig.serializer())
    contextual(ConnectionInfo::class, ConnectionInfo.serializer())
    contextual(ConnectionProfile::class, ConnectionProfile.serializer())
    contextual(ProxyConfig::class, ProxyConfig.serializer())
    contextual(HostConfig::class, HostConfig.serializer())
    contextual(DeviceInfo::class, DeviceInfo.serializer())
    contextual(ExtraInfo::class, ExtraInfo.serializer())
    contextual(ClientManifest::class, ClientManifest.serializer())
    contextual(JreInfo::class, JreInfo.serializer())
    contextual(LaunchInfo::class, LaunchInfo.serializer())
    contextual(ProtocolOptions::class, ProtocolOptions.serializer())
    contextual(ClientBuildInfo::class, ClientBuildInfo.serializer())
    contextual(Endpoint::class, Endpoint.serializer())
    contextual(Platform::class, Platform.serializer())
    contextual(ProxyDetails::class, ProxyDetails.serializer())
    contextual(Bundle::class, Bundle.serializer())
    // URI is a JDK class with no generated serializer, so UriSerializer is registered for it.
    contextual(URI::class, UriSerializer)
    contextual(SessionInfo::class, SessionInfo.serializer())
    contextual(OptionsBundle::class, OptionsBundle.serializer())
    contextual(SessionState::class, SessionState.serializer())
  }
  val json: Json = Json {
    serializersModule = this@SerializationConfig.serializersModule
    prettyPrint = true
    isLenient = true
    ignoreUnknownKeys = true
    // Polymorphic values record their concrete type under the key jetKind.
    classDiscriminator = "jetKind"
    // Properties are written even when they equal their defaults, so the output includes every
    // field.
    encodeDefaults = true
    allowSpecialFloatingPointValues = true
  }
  /**
   * altJson has none of the contextual registrations above, writes compact output and leaves out
   * defaults.
   */
  val altJson: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    allowSpecialFloatingPointValues = true
  }
  /**
   * The body is empty; calling it only forces the object, and so the module and both Json
   * instances, to be created.
   */
  fun initialize() { }
}
