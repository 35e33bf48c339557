/*
 * Checks JSON reading and writing of ClientManifest, ClientBuildInfo and ConnectionInfo with the
 * default Json instance. It covers unknown capability names, round trips compared by equals, URIs
 * kept in string form, and rejection of a missing required field.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigJsonTest {
  @Test
  fun `client manifest reads an unknown capability as Unknown and writes it back`() {
    val text = """{"clientCode":"CL","clientVersion":"1.0","clientUrl":"u","legacyClientUrl":"l","jreUrl":null,
      "legacyJreUrl":null,"artifacts":[],"plugins":["Unknown","NoSuchCapability"],"workDir":"/w"}"""
    // Both names in plugins decode to Capability.Unknown, and the set keeps only one, giving
    // setOf(Unknown).
    val manifest = Json.decodeFromString(ClientManifest.serializer(), text)
    assertEquals(setOf(Capability.Unknown), manifest.plugins)
    assertEquals("/w", manifest.workDir)
    // Encoding and then decoding must give an equal manifest, so every property written must read
    // back the same.
    assertEquals(manifest, Json.decodeFromString(ClientManifest.serializer(), Json.encodeToString(ClientManifest.serializer(), manifest)))
  }

  @Test
  fun `client build info round-trips through its serializer`() {
    val text = """{"productCode":"PC","buildVersion":"2.0","clientUrl":"c","compatibleClientUrl":null,"jreUrl":null,
      "plugins":["Other"],"clientBuild":"b"}"""
    val info = Json.decodeFromString(ClientBuildInfo.serializer(), text)
    assertEquals(setOf(Capability.Unknown), info.plugins)
    assertEquals(info, Json.decodeFromString(ClientBuildInfo.serializer(), Json.encodeToString(ClientBuildInfo.serializer(), info)))
  }

  @Test
  fun `connection info keeps its URIs as strings`() {
    // The query and fragment let the check below show that the URI string is written whole.
    val primary = URI("tcp://localhost:5990/session?id=1#part")
    val relay = URI("wss://relay.example.org/r/1")
    val info = ConnectionInfo(name = "n", primaryUri = primary, relayUri = relay, capabilities = setOf(Capability.Unknown),
                              endpoints = emptyList())
    val text = Json.encodeToString(ConnectionInfo.serializer(), info)
    // Kotlin's assert runs only when JVM assertions are enabled; its lambda supplies the JSON text
    // as the failure message.
    assert(text.contains("\"primaryUri\":\"$primary\"")) { text }
    val back = Json.decodeFromString(ConnectionInfo.serializer(), text)
    assertEquals(info, back)
    assertEquals(primary, back.primaryUri)
  }

  @Test
  fun `a missing required field is rejected`() {
    val text = """{"name":"n","primaryUri":"tcp://localhost:1","capabilities":[],"endpoints":[]}"""
    // MissingFieldException is a SerializationException, so the subtype thrown for an absent
    // required element satisfies this.
    val error = assertThrows<SerializationException> { Json.decodeFromString(ConnectionInfo.serializer(), text) }
    assert(error.message!!.contains("relayUri")) { error.message!! }
  }
}
