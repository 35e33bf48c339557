// Stand-in for the host program: a short example that loads the module's real classes, runs them on input that it
// makes, and prints each step's result or the exception that ended it.
package host

import com.intellij.platform.split.connection.api.SocketConnection
import com.jetbrains.codeWithMe.config.ClientManifest
import com.jetbrains.codeWithMe.config.ConnectionInfo
import com.jetbrains.codeWithMe.config.SerializationConfig
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

private val manifestJson = """
  {"clientCode": "CL", "clientVersion": "1.0", "clientUrl": "https://example.org/client.tar.gz",
   "legacyClientUrl": "https://example.org/legacy.tar.gz", "jreUrl": null, "legacyJreUrl": null,
   "artifacts": [{}], "plugins": ["Unknown", "NotACapability"]}
""".trimIndent()

private val connectionJson = """
  {"name": "example", "primaryUri": "tcp://localhost:5990/session?id=1", "relayUri": "wss://relay.example.org/r/1",
   "capabilities": ["Unknown", "NotACapability"], "endpoints": []}
""".trimIndent()

fun main() {
  roundTrip("ClientManifest", { Json }, ClientManifest.serializer(), manifestJson)
  roundTrip("ConnectionInfo", { Json }, ConnectionInfo.serializer(), connectionJson)
  roundTrip("ClientManifest through SerializationConfig.json", { SerializationConfig.json }, ClientManifest.serializer(), manifestJson)
  roundTrip("ConnectionInfo through SerializationConfig.json", { SerializationConfig.json }, ConnectionInfo.serializer(), connectionJson)
  step("SocketConnection on a loopback socket") { watchLoopbackSocket() }
}

private fun <T> roundTrip(name: String, format: () -> Json, serializer: KSerializer<T>, text: String) {
  step(name) {
    val json = format()
    val value = json.decodeFromString(serializer, text)
    "read $value, written back ${json.encodeToString(serializer, value)}"
  }
}

private fun watchLoopbackSocket(): String {
  ServerSocketChannel.open().use { server ->
    server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val channel = SocketChannel.open()
    channel.configureBlocking(false)
    channel.connect(server.localAddress)
    val definition = LifetimeDefinition()
    try {
      server.accept().use {
        val connection = SocketConnection(definition.lifetime, "example", channel)
        connection.connected.advise(definition.lifetime) { println("  connected: $it") }
        Thread.sleep(1000)
      }
    }
    finally {
      definition.terminate()
      channel.close()
    }
    return "lifetime ended"
  }
}

private fun <T> step(name: String, block: () -> T): T? {
  return try {
    block().also { println("$name: $it") }
  }
  catch (t: Throwable) {
    println("$name: failed with $t${t.cause?.let { ", caused by $it" } ?: ""}")
    null
  }
}
