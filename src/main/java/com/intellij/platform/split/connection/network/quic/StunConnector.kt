/*
 * Finds the externally visible (mapped) address of a datagram socket by sending STUN binding
 * requests to one or more servers. getStunnedAddress starts one maintainStunServerConnection per
 * server under a nested lifetime. Each connection runs a daemon thread that resolves the server,
 * registers a packet handler for that server's address on the socket, and resends one encoded
 * binding request every pingDelay until the lifetime ends. The handler decodes replies, extracts
 * the mapped address and completes the per-server future. Each per-server future's callback
 * forwards the first success into a shared future, which getStunnedAddress awaits with a timeout.
 * Log texts come from an encoded string table that is unpacked at object init and decoded lazily
 * through a cache.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

internal object StunConnector {
  /**
   * Seven-value key, cycled by character position (i % 7) when segments are unpacked. It must be
   * declared before stringTable, because property initializers run in order and unpackStrings
   * reads it.
   */
  private val segmentKey = intArrayOf(51, 86, 40, 23, 95, 53, 56)

  private val stringTable: Array<String?> = unpackStrings()
  /**
   * Decoded strings by slot, filled lazily by decodeString. It has the same size as stringTable,
   * so one slot indexes both arrays.
   */
  private val stringCache: Array<String?> = arrayOfNulls(38)

  /**
   * A 256-entry lookup indexed by the low byte of an encoded string's first character.
   * decodeString subtracts the value found here from both of its running keys.
   */
  private val keySubstitution = intArrayOf(
    1, 117, 132, 158, 48, 206, 20, 125, 184, 140, 101, 10, 130, 35, 174, 47,
    91, 215, 171, 124, 77, 194, 135, 189, 71, 104, 14, 12, 9, 123, 200, 203,
    201, 196, 70, 46, 249, 49, 144, 137, 105, 127, 82, 162, 141, 210, 232, 107,
    243, 2, 155, 224, 225, 240, 18, 237, 191, 25, 183, 37, 50, 138, 154, 59,
    24, 97, 115, 29, 4, 120, 113, 139, 248, 231, 208, 233, 95, 56, 88, 254,
    188, 87, 57, 63, 181, 193, 32, 241, 229, 112, 161, 55, 185, 39, 53, 106,
    64, 157, 223, 221, 68, 23, 149, 163, 251, 43, 146, 236, 142, 111, 31, 116,
    62, 160, 152, 128, 34, 212, 8, 60, 192, 170, 41, 83, 15, 227, 247, 207,
    65, 26, 93, 239, 217, 0, 209, 190, 81, 159, 253, 28, 72, 96, 177, 73,
    218, 45, 5, 78, 52, 102, 129, 99, 114, 205, 100, 186, 202, 145, 22, 165,
    198, 19, 103, 222, 172, 228, 156, 234, 179, 216, 61, 69, 197, 94, 126, 246,
    118, 245, 250, 122, 119, 40, 211, 17, 252, 92, 180, 153, 134, 84, 178, 151,
    219, 36, 220, 143, 79, 136, 175, 133, 168, 98, 173, 182, 150, 110, 244, 176,
    67, 109, 27, 187, 255, 235, 13, 131, 58, 204, 42, 238, 66, 89, 6, 16,
    80, 76, 199, 108, 85, 147, 7, 213, 33, 74, 30, 230, 90, 242, 3, 121,
    11, 195, 54, 86, 169, 51, 148, 44, 164, 38, 226, 75, 167, 21, 166, 214
  )

  private val logger = Logger.getInstance(javaClass)
  /**
   * A single StunStack shared by every connection; here it is only passed in to encode the binding
   * request.
   */
  private val stunStack = StunStack()

  /**
   * Sends requests to the STUN server every [pingDelay].
   * Returns CompletableFuture that contains mapped address
   * that could be accessed from outside in a nested NAT network or
   * in a public network.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    // Completed from the packet handler on a decoded reply; complete calls after the first do
    // nothing, so repeated replies keep the first value.
    val result = CompletableFuture<InetSocketAddress>()
    val threadName = decodeString(-1109638620 - -21064, 1109638620 - (-20132).toChar().code, 105131099860741L.toInt()) + socket.localAddress
    // Daemon, so a running loop does not keep the JVM alive; the loop exits by itself once
    // lifetime stops being alive.
    val thread = thread(isDaemon = true, name = threadName) {
      maintainStunServerConnectionLoop(stunTurnUrl, lifetime, threadName, socket, pingDelay, result)
    }
    // On termination, waits for the loop thread through ThreadUtil.gracefullyJoinThread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }
    return result
  }

  private fun maintainStunServerConnectionRequest(transactionId: TransactionID): Request {
    // Builds a plain binding request through MessageFactory for TurnRequestCreator.create to
    // encode.
    return MessageFactory.createBindingRequest()
  }

  /**
   * Requests from the servers [servers] the address that could be accessed from outside.
   * Returns the first address or null if no server responded in time.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stringKey = 44487861296525L.toInt()
    // Shared by all servers: the first successful callback sets its value, and the failure path
    // below can complete it with null.
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress>()
    val getStunnedAddressStartTime = System.currentTimeMillis()
    // Every per-server thread and packet handler gets this nested lifetime, so terminating it in
    // finally reaches all of them, whatever the outcome.
    val nestedDefinition = lifetime.createNested()
    try {
      val nested = nestedDefinition.lifetime
      // allOf completes only once every server future has completed, and it completes
      // exceptionally if any of them did.
      val all = CompletableFuture.allOf(*servers.map { stunServer ->
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(590077140 - 30190, -590077140 + (-23269).toChar().code, stringKey) + stunServer)
        }
        maintainStunServerConnection(nested, socket, stunServer)
          .whenComplete { stunnedAddress, throwable ->
            getStunnedAddressLogResult(stunServer, getStunnedAddressStartTime, firstRespondedServerFuture, stunnedAddress, throwable)
          }
      }.toTypedArray())

      // If any server future failed, completes the shared future with null, which ends the await
      // early unless a success came first.
      all.whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val response: InetSocketAddress? = try {
        // withTimeout cancels the await after timeout and throws TimeoutCancellationException,
        // which is turned into a null result here.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(590077140 - 30189, 590077140 - (-23420).toChar().code, stringKey) + Formats.formatDuration(timeout))
        null
      }
      if (response == null) {
        logger.info(decodeString(590077140 - 30188, -590077140 + (-30947).toChar().code, stringKey) + servers)
      }
      return response
    }
    finally {
      // Ends the nested lifetime, so the send loops stop and their threads are joined through
      // onTermination.
      nestedDefinition.terminate()
    }
  }

  private fun getStunnedAddressLogResult(
    stunServer: StunTurnUrl,
    startTime: Long,
    firstRespondedServerFuture: CompletableFuture<InetSocketAddress>,
    stunnedAddress: InetSocketAddress?,
    throwable: Throwable?,
  ) {
    // On failure, logs an error and leaves the shared future untouched. On success, logs the
    // address, the server and the milliseconds since startTime, then offers the address to the
    // shared future, where only the first offer takes effect.
    val stringKey = 10806646310818L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(508551600 + (-9434).toChar().code, -508551600 - (-5503).toChar().code, stringKey) + stunnedAddress)
    }
    if (throwable != null) {
      logger.error(decodeString(508551600 + (-9435).toChar().code, 508551600 + (-11617).toChar().code, stringKey) + stunServer, throwable)
      return
    }
    logger.info(decodeString(508551600 + (-9436).toChar().code, 508551600 + (-21553).toChar().code, stringKey) + stunnedAddress +
                decodeString(508551600 + (-9437).toChar().code, 508551600 + (-82).toChar().code, stringKey) + stunServer +
                decodeString(508551600 + (-9438).toChar().code, 508682670 - (-524).toChar().code, stringKey) + (System.currentTimeMillis() - startTime) +
                decodeString(508551600 + (-9439).toChar().code, 508682670 - (-6449).toChar().code, stringKey))
    firstRespondedServerFuture.complete(stunnedAddress)
  }

  private fun maintainStunServerConnectionLoop(
    stunTurnUrl: StunTurnUrl,
    lifetime: Lifetime,
    threadName: String,
    socket: IDatagramSocketWrapper,
    pingDelay: Duration,
    result: CompletableFuture<InetSocketAddress>,
  ) {
    val stringKey = 12441172722125L.toInt()
    try {
      logger.info(decodeString(-1347530670 - -10843, -1347530670 - -5076, stringKey) + stunTurnUrl)
      // Resolves the host once. An unknown host throws into the generic catch below, and result is
      // then never completed.
      val stunServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
      // Checked after resolution because the lookup can block; if the lifetime ended meanwhile,
      // the method returns before any handler or send is set up.
      if (lifetime.isNotAlive) {
        logger.debug(threadName + decodeString(-1347530670 - -10844, 1347530670 + 15034, stringKey))
        return
      }

      // Registered before the first send, so an early reply cannot arrive with no handler in
      // place.
      addStunPacketsHandler(lifetime, socket, stunTurnUrl) { result.complete(it) }

      // Encoded once, outside the loop, so every ping resends the same bytes.
      val byteArray = TurnRequestCreator
        .create(decodeString(-1347530670 - -10845, -1347530670 - 4669, stringKey)) {
          maintainStunServerConnectionRequest(it)
        }
        .encode(stunStack)

      // Runs until the lifetime ends or the thread is interrupted. Each pass sends once and then
      // sleeps pingDelay; with the default of 1 s, that is about one request per second.
      while (lifetime.isAlive && !Thread.interrupted()) {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(-1347530670 - -10846, 1347530670 + 5315, stringKey) + stunTurnUrl.protocol.name +
                       decodeString(-1347530670 - -10847, 1347530670 - 2286, stringKey) + socket.localAddress +
                       decodeString(-1347530670 - -10848, -1347530670 - -4330, stringKey) + stunServerAddress)
        }
        // A failed send is only logged at debug level, and the loop keeps pinging.
        try {
          socket.send(byteArray, stunServerAddress)
        }
        catch (t: Throwable) {
          logger.debug(decodeString(-1347530670 - -10849, 1347530670 + 503, stringKey) + stunTurnUrl.protocol.name +
                       decodeString(-1347530670 - -10850, 1347530670 + 2487, stringKey) + socket.localAddress +
                       decodeString(-1347530670 - -10851, 1347530670 - 8912, stringKey) + stunServerAddress +
                       decodeString(-1347530670 - -10852, 1347530670 + 2338, stringKey) + t.message, t)
        }
        Thread.sleep(pingDelay.toMillis())
      }
    }
    catch (e: InterruptedException) {
      // An interruption thrown by sleep ends the loop with only a trace message.
      if (logger.isTraceEnabled) {
        logger.trace(threadName + decodeString(-1347530670 - -10853, -1347530670 - 1070, stringKey))
      }
    }
    catch (t: Throwable) {
      // Any other failure ends the loop and leaves result incomplete, so getStunnedAddress keeps
      // waiting on the other servers or its timeout.
      logger.error(threadName + decodeString(-1347530670 - -10854, 1347530670 + 7823, stringKey) + t.message, t)
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    val stringKey = 83118116029329L.toInt()
    // Captured by the handler, so the first mapped address is logged at info and later ones only
    // at trace.
    var loggedMappedAddress = false
    // Only packets from the resolved server address reach this callback, and the subscription is
    // registered with lifetime.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val message = try {
        // A packet that is not a valid STUN message is logged and dropped; later packets are still
        // handled.
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn(decodeString(1908903480 + 27300, -1908903480 - 7621, stringKey), e)
        return@adviseOnSpecificAddressPackets
      }
      val mappedAddressAttribute = message.getAttribute(Attribute.MAPPED_ADDRESS)
      // Uses the MAPPED_ADDRESS attribute when present; otherwise TurnAttributeCollector extracts
      // the address from the message.
      val mappedAddress = (mappedAddressAttribute as? MappedAddressAttribute)?.address
                          ?: TurnAttributeCollector.getMappedAddress(message)
      val inetSocketAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(1908903480 + 27301, 1908903480 - 2648, stringKey) + stunTurnUrl.protocol.name +
                       decodeString(1908903480 + 27302, -1908903480 - 2223, stringKey) + inetSocketAddress)
        }
      }
      else {
        logger.info(decodeString(1908903480 + 27303, 1908903480 + 8748, stringKey) + stunTurnUrl.protocol.name +
                    decodeString(1908903480 + 27296, 1908903480 + 653, stringKey) + inetSocketAddress)
        loggedMappedAddress = true
      }
      // Called for every valid reply; because the caller completes a future, only the first call
      // changes anything.
      handler(inetSocketAddress)
    }
  }

  // Splits the packed segments into the encoded string table; each segment after the first is prefixed by its length.
  private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(38)
    val count = unpackSegments(table, 0, "", 8, 19)
    unpackSegments(table, count, "", 9, 50)
    return table
  }

  private fun unpackSegments(table: Array<String?>, start: Int, packed: String, firstLength: Int, mask: Int): Int {
    // Walks packed from offset 0. It reads length chars, XORs char i with mask xor segmentKey[i %
    // 7], and interns the result into table[count]. It then reads the next segment's length from
    // the char right after the segment. For example, with firstLength 8 the first segment is chars
    // 0..7, char 8 holds the next length n, and the next segment is chars 9..8+n. Returns the next
    // free index, so a second call can continue filling the table.
    var count = start
    var length = firstLength
    var offset = -1
    while (true) {
      offset++
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (mask xor segmentKey[i % 7])).toChar()
      }
      table[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) {
        return count
      }
      length = packed[offset].code
    }
  }

  // Resolves and caches an entry of the encoded string table.
  private fun decodeString(index: Int, seed: Int, key: Int): String {
    // Folds index, key and a fixed constant into a 16-bit slot that indexes both stringTable and
    // stringCache.
    val slot = (index xor key xor 0x3b6d) and 0xffff
    // A cached slot is returned without being decoded again.
    stringCache[slot]?.let { return it }
    val chars = stringTable[slot]!!.toCharArray()
    // Both running keys are offset by the substitution value for the low byte of the first encoded
    // char.
    val shift = keySubstitution[chars[0].code and 0xff]
    val mixed = seed xor key
    // Even positions start from the low byte of seed xor key, and odd positions from the next byte
    // up. Subtracting shift can go negative, so the result is wrapped; for example, 10 - 30 = -20
    // becomes 236.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // After each char, the key for that parity is rotated right by 3 bits within a byte and XORed
    // with the char just decoded, so each char depends on the earlier chars of its parity. For
    // example, key 9 rotates to 33 (1 or 288, masked to 0x21) before the XOR.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and cached, so later calls with the same slot return the same instance.
    val decoded = String(chars).intern()
    stringCache[slot] = decoded
    return decoded
  }
}
