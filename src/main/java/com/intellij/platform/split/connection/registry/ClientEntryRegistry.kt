/*
 * Keeps one WireEntry per ClientId and disposes entries by age or queued size. Entries are added
 * through register, which also removes them again when the entry's protocol lifetime ends. Callers
 * mark an entry with stampEntry; clearEntry removes that mark again. Background loops started in
 * init call expireAll and disposeAll at a fixed interval until the registry lifetime ends. Both
 * passes skip unstamped entries and finish through disposeEntry, which removes the map entry. All
 * log text comes from decrypt, which reads a packed string table in the companion and caches each
 * decoded slot.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.config.registry.keys.ConnectionRegistryKeys
import com.intellij.platform.split.connection.session.ConnectionSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * One logger for the whole file; most calls below build their message text with decrypt.
 */
private val LOG = logger<ClientEntryRegistry>()

/**
 * Per-client registry of [WireEntry] objects.
 *
 * Depending on the constructor flags, background coroutines periodically
 * dispose entries whose stamp is older than [timeout] and entries whose
 * queued data exceeds a size threshold.
 *
 * @param memoryChecksEnabled starts the periodic size check
 * @param expiryChecksEnabled starts the periodic expiry check; requires [timeout]
 * @param timeout             age after which a stamped entry is disposed
 * @param entryCheckInterval  interval between periodic checks; falls back to a configured default
 * @param memoryThreshold     size threshold in bytes; falls back to a configured default
 */
class ClientEntryRegistry(
  private val lifetime: Lifetime,
  private val memoryChecksEnabled: Boolean = true,
  private val expiryChecksEnabled: Boolean = false,
  private val timeout: Duration? = null,
  private val entryCheckInterval: Duration? = null,
  private val memoryThreshold: Long? = null,
) {
  // Holds at most one entry per client, because register inserts with putIfAbsent. Background
  // check loops and callers on other threads touch it, so it is a concurrent map.
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  val size: Int get() = entries.size

  // With expiry checks on, a null timeout makes requiredTimeout throw here, so construction fails
  // before any loop starts. Memory checks are on by default; expiry checks are off by default.
  init {
    // toInt keeps only the low 32 bits of the long; the result is the key for every decrypt call
    // in this block.
    val key = 29804171350166L.toInt()
    LOG.debug {
      decrypt(1393284040, -1393284492, key) + memoryChecksEnabled +
      decrypt(1393284043, -1393285311, key) + expiryChecksEnabled +
      decrypt(1393284042, -1393282423, key) + timeout?.let { Formats.formatDuration(it) } +
      decrypt(1393284045, 1393286712, key) + entryCheckInterval?.let { Formats.formatDuration(it) } +
      decrypt(1393284044, 1393266969, key) + memoryThreshold
    }
    lifetime.onTermination { LOG.info(decrypt(-1367833589, 1367805906, 49957691754264L.toInt())) }
    if (expiryChecksEnabled) {
      requiredTimeout()
      lifetime.launch(Dispatchers.IO) { runExpiryChecks(lifetime) }
    }
    if (memoryChecksEnabled) {
      lifetime.launch(Dispatchers.IO) { runMemoryChecks(lifetime) }
    }
  }

  // Throws IllegalStateException when no timeout was given; callers use it only after expiry
  // checks or isStale have dealt with a null timeout.
  private fun requiredTimeout(): Duration =
    checkNotNull(timeout) { decrypt(-1904592470, -1904599990, 135525788433139L.toInt()) }

  // An explicit interval wins; otherwise the configured Kotlin duration is read on each call and
  // converted to java.time.
  private fun checkInterval(): Duration =
    entryCheckInterval ?: ConnectionRegistryKeys.entryCheckInterval().value.toJavaDuration()

  // Read again on every call, so a changed configured threshold takes effect on the next memory
  // pass.
  private fun thresholdBytes(): Long =
    memoryThreshold ?: ConnectionRegistryKeys.memoryThreshold().value

  fun containsClient(clientId: ClientId): Boolean {
    val key = 68637931435843L.toInt()
    val present = entries.containsKey(clientId)
    LOG.info(decrypt(59077653, -59069021, key) + clientId.value + decrypt(59077654, -59059150, key) + present)
    return present
  }

  // Returns null for an unknown client. Most lookups in this class go through here, so each one
  // writes an info log line.
  fun findEntry(clientId: ClientId): WireEntry? {
    val key = 139488912344333L.toInt()
    val entry = entries[clientId]
    LOG.info(decrypt(1259472476, -1259478821, key) + clientId.value + decrypt(1259472477, 1259482272, key) + entry)
    return entry
  }

  // Throws IllegalStateException for an unknown client, unlike findEntry.
  fun getEntry(clientId: ClientId): WireEntry {
    val key = 96424373421121L.toInt()
    return findEntry(clientId)
      ?: error(decrypt(-1937340654, -1937329590, key) + clientId.value + decrypt(-1937340653, -1937312975, key))
  }

  // Returns null in two cases: no entry for the client, or an entry whose connection has no
  // session yet.
  fun findConnectionSession(clientId: ClientId): ConnectionSession? {
    val key = 30855493289866L.toInt()
    LOG.info(decrypt(448234692, 448236372, key) + clientId.value)
    val wireEntry = findEntry(clientId)
    if (wireEntry == null) {
      LOG.info(decrypt(448234695, -448233917, key) + clientId.value + decrypt(448234694, -448248931, key))
      return null
    }
    val session = wireEntry.info.connection.session
    if (session == null) {
      LOG.info(decrypt(448234689, -448239998, key) + wireEntry.info.connection.name)
      return null
    }
    LOG.info(decrypt(448234688, 448256138, key) + clientId.value)
    return session
  }

  // The lookup and the insert are two separate steps. If another thread registers the same client
  // between them, register throws and the created entry is not stored.
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    return findEntry(clientId) ?: creator().also { register(clientId, it) }
  }

  // Returns a snapshot list; the map holds no null values, so mapNotNull keeps every matching
  // entry.
  fun filterEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
    return entries.filter { (id, entry) -> filter(id, entry) }.mapNotNull { it.value }
  }

  fun getAllEntries(): List<WireEntry> {
    return entries.values.toList()
  }

  // The first block runs only while the entry's protocol lifetime is alive. The second block runs
  // when that lifetime terminates and removes the client again.
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val key = 90586371201253L.toInt()
    val name = wireEntry.info.connection.displayName
    LOG.info(decrypt(1215962019, -1215968401, key) + name + decrypt(1215962016, -1215969170, key) +
             clientId.value + decrypt(1215962017, -1215983719, key))
    wireEntry.info.protocol.lifetime.bracketIfAlive(
      {
        // On a duplicate, the existing entry stays in the map and the exception reaches the caller
        // of register.
        val previous = entries.putIfAbsent(clientId, wireEntry)
        if (previous != null) {
          val lambdaKey = 103145707828041L.toInt()
          throw IllegalStateException(decrypt(2068213851, -2068204623, lambdaKey) + clientId.value +
                                      decrypt(2068213848, -2068185997, lambdaKey) + previous.info.connection.displayName +
                                      decrypt(2068213849, -2068188487, lambdaKey))
        }
      },
      {
        val lambdaKey = 126662914973002L.toInt()
        entries.remove(clientId)
        LOG.info(decrypt(34446873, 34450241, lambdaKey) + clientId.value + decrypt(34446917, 34449174, lambdaKey))
      }
    )
    LOG.info(decrypt(1215962022, -1215959611, key) + name + decrypt(1215962023, -1215978246, key) +
             clientId.value + decrypt(1215962020, 1215972063, key))
  }

  // Throws for an unknown client through getEntry; removeClient is the variant that does nothing
  // in that case.
  fun disconnectClient(clientId: ClientId) {
    LOG.info(decrypt(353375725, 353401923, 71206616176301L.toInt()) + clientId.value)
    val entry = getEntry(clientId)
    disposeEntry(entry)
  }

  // Removes by the connection's own clientId, not by any key a caller passed in. removed is null
  // if the entry was already gone.
  private fun disposeEntry(wireEntry: WireEntry) {
    val key = 130818518811337L.toInt()
    val info = wireEntry.info
    val removed = entries.remove(info.connection.clientId)
    LOG.info(decrypt(-1890057802, -1890036431, key) + info.connection.displayName +
             decrypt(-1890057801, 1890057005, key) + wireEntry.info.connection.clientId.value)
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      removed
    }
  }

  // Does nothing when the client has no entry.
  fun removeClient(clientId: ClientId) {
    val key = 27928558450657L.toInt()
    LOG.info(decrypt(-1613876067, 1613875336, key) + clientId.value)
    val entry = findEntry(clientId)
    LOG.info(decrypt(-1613876046, -1613889046, key) + clientId.value + decrypt(-1613876070, 1613879055, key) + (entry != null))
    if (entry != null) {
      disposeEntry(entry)
    }
  }

  // Does not take the entry out directly. It stamps the entry with the current time, so a later
  // expiry pass disposes it once timeout has passed. Without a timeout, isStale never reports it.
  fun removeIfPresent(clientId: ClientId) {
    val key = 115915583838919L.toInt()
    LOG.info(decrypt(-1288513091, 1288508530, key) + clientId.value + decrypt(-1288513090, 1288503492, key))
    val entry = findEntry(clientId)
    if (entry == null) {
      LOG.info(decrypt(-1288513132, -1288508212, key) + clientId.value + decrypt(-1288513089, 1288505686, key))
      return
    }
    stampEntry(entry)
  }

  // Disposes the entry when its queued data exceeds the size threshold.
  private fun tryDispose(wireEntry: WireEntry) {
    val key = 115876072999914L.toInt()
    val name = wireEntry.info.connection.displayName
    LOG.debug { decrypt(-2144647013, -2144662104, key) + name + decrypt(-2144647033, -2144658042, key) }
    // Only stamped entries take part in the size check; entries without a stamp are never disposed
    // here.
    if (wireEntry.fixedStamp == null) {
      LOG.debug { decrypt(-2144647013, -2144662104, key) + name + decrypt(-2144647034, -2144651397, key) }
      return
    }
    val bytes = wireEntry.info.connection.queuedBytes
    // A size equal to the threshold is kept. Example: with a 100 MB threshold, 157286400 queued
    // bytes (150 MB) lead to disposal.
    if (bytes <= thresholdBytes()) {
      LOG.debug {
        decrypt(-2144647013, -2144662104, key) + name + decrypt(-2144647039, -2144659698, key) + formatBytes(bytes) +
        decrypt(-2144647040, -2144651351, key) + formatBytes(thresholdBytes())
      }
      return
    }
    LOG.info(decrypt(-2144647013, -2144662104, key) + name + decrypt(-2144647037, -2144636457, key) + formatBytes(bytes) +
             decrypt(-2144647038, 2144648981, key) + formatBytes(thresholdBytes()))
    disposeEntry(wireEntry)
  }

  // Only drops the stamp, so neither periodic pass disposes the entry. The entry stays registered.
  fun disconnectAll(clientId: ClientId) {
    val entry = findEntry(clientId)
    if (entry != null) {
      clearEntry(entry)
    }
  }

  // Iterates the live map while disposeEntry removes from it; ConcurrentHashMap iterators tolerate
  // that without throwing.
  fun expireAll() {
    val key = 105709775487670L.toInt()
    LOG.debug { decrypt(2040398289, -2040426481, key) + entries.size }
    entries.values.forEach { checkExpiry(it) }
  }

  private fun disposeAll() {
    val key = 51392907282569L.toInt()
    LOG.debug { decrypt(-671380500, 671366654, key) + entries.size }
    entries.values.forEach { tryDispose(it) }
  }

  // Overwrites any earlier stamp, so calling it again restarts the timeout clock from now.
  fun stampEntry(wireEntry: WireEntry) {
    val key = 123710138910992L.toInt()
    val ts = System.currentTimeMillis()
    LOG.info(decrypt(-2099082650, -2099066417, key) + wireEntry.info.connection.displayName +
             decrypt(-2099082651, -2099061468, key) +
             DATE_FORMATTER.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ts)) +
             decrypt(-2099082652, -2099062782, key) + ts)
    wireEntry.fixedStamp = ts
  }

  // Any stale entry is disposed right away; otherwise the entry is left untouched.
  private fun checkExpiry(wireEntry: WireEntry) {
    val key = 117086731466509L.toInt()
    val name = wireEntry.info.connection.displayName
    LOG.debug { decrypt(1628009598, 1627984725, key) + name + decrypt(1628009599, 1627996947, key) }
    if (isStale(wireEntry)) {
      LOG.info(decrypt(1628009596, 1627992399, key) + name + decrypt(1628009570, -1627986563, key) +
               Formats.formatDuration(requiredTimeout()) + decrypt(1628009571, -1627987163, key))
      disposeEntry(wireEntry)
    }
    else {
      LOG.debug { decrypt(1628009596, 1627992399, key) + name + decrypt(1628009597, -1627983840, key) }
    }
  }

  // Integer division rounds down: 1572864 bytes (1.5 MB) gives 1, and anything under 1048576 gives
  // 0.
  private fun bytesToMb(bytes: Long): Long = bytes / 1024 / 1024

  private fun formatBytes(bytes: Long): String {
    val key = 85125268734172L.toInt()
    return "$bytes${decrypt(-983071799, -983044754, key)}${bytesToMb(bytes)}${decrypt(-983071800, -983069160, key)}"
  }

  // Throws for an unknown client, because isExpired goes through getEntry.
  @TestOnly
  fun isClientExpired(clientId: ClientId): Boolean {
    return isExpired(clientId)
  }

  private fun isExpired(clientId: ClientId): Boolean {
    return isStale(getEntry(clientId))
  }

  // Without a timeout or without a stamp, this always returns false.
  private fun isStale(wireEntry: WireEntry): Boolean {
    val key = 89682199491135L.toInt()
    val name = wireEntry.info.connection.displayName
    LOG.debug { decrypt(-1012616882, -1012599683, key) + name + decrypt(-1012616868, 1012607558, key) }
    if (timeout == null) {
      LOG.debug { decrypt(-1012616882, -1012599683, key) + name + decrypt(-1012616867, -1012620819, key) }
      return false
    }
    val last = wireEntry.fixedStamp
    if (last == null) {
      LOG.info(decrypt(-1012616882, -1012599683, key) + name + decrypt(-1012616866, 1012623748, key))
      return false
    }
    // Example: with a 10 minute timeout, an entry stamped 9 minutes ago has 60000 ms left. At
    // exactly 10 minutes, now equals expiresAt and the entry counts as stale.
    val expiresAt = last + requiredTimeout().toMillis()
    val now = System.currentTimeMillis()
    if (now < expiresAt) {
      // Both values truncate: 59999 ms left gives 59 seconds and 0 minutes.
      val secondsLeft = (expiresAt - now) / 1000
      val minutesLeft = secondsLeft / 60
      LOG.debug {
        decrypt(-1012616882, -1012599683, key) + name + decrypt(-1012616865, 1012617680, key) + secondsLeft +
        decrypt(-1012616928, -1012628359, key) + minutesLeft + decrypt(-1012616927, -1012627288, key)
      }
      return false
    }
    LOG.info(decrypt(-1012616882, -1012599683, key) + name + decrypt(-1012616926, -1012625500, key) + wireEntry)
    return true
  }

  fun clearEntry(wireEntry: WireEntry) {
    val key = 96084974904902L.toInt()
    LOG.info(decrypt(-2033441481, -2033426428, key) + wireEntry.info.connection.displayName + decrypt(-2033441502, 2033443238, key))
    wireEntry.fixedStamp = null
  }

  // The default interval is computed when the loop starts, so later changes to the configured
  // value do not reach a running loop.
  private suspend fun runExpiryChecks(lifetime: Lifetime, interval: Duration = checkInterval()) {
    runPeriodically(lifetime, interval, decrypt(-467037831, 467014949, 121774740705893L.toInt())) { expireAll() }
  }

  private suspend fun runMemoryChecks(lifetime: Lifetime, interval: Duration = checkInterval()) {
    runPeriodically(lifetime, interval, decrypt(-1872052177, 1872061111, 121348133929780L.toInt())) { disposeAll() }
  }

  // Runs the action repeatedly while both the lifetime and the coroutine are alive; failures are logged and the loop goes on.
  private suspend fun runPeriodically(lifetime: Lifetime, interval: Duration, moniker: String, action: () -> Unit) {
    val key = 45972905004134L.toInt()
    LOG.info(decrypt(-424931460, 424933569, key) + moniker + decrypt(-424931457, 424929212, key) + interval)
    // Checks both conditions so the loop ends on registry termination or on coroutine
    // cancellation, whichever comes first.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        LOG.error(decrypt(-424931458, -424906479, key) + moniker + decrypt(-424931471, -424933374, key) + e.message, e)
      }
      // The first action runs immediately; the wait comes after each pass.
      delay(interval)
    }
  }

  companion object {
    /**
     * 256 values; decrypt indexes it with the low 8 bits of a character, so every index is in
     * range.
     */
    private val KEY_TABLE = intArrayOf(
      168, 53, 210, 19, 116, 230, 105, 139, 119, 162, 47, 71, 175, 169, 224, 7,
      100, 235, 26, 194, 219, 32, 79, 114, 161, 65, 108, 250, 214, 180, 220, 54,
      64, 127, 132, 172, 137, 195, 183, 111, 249, 40, 60, 186, 182, 242, 6, 164,
      145, 28, 12, 39, 89, 66, 203, 152, 104, 75, 98, 52, 243, 103, 178, 95,
      134, 15, 244, 233, 51, 125, 96, 93, 1, 88, 13, 67, 126, 179, 120, 155,
      140, 50, 78, 141, 59, 247, 176, 156, 74, 213, 9, 215, 42, 205, 163, 77,
      218, 185, 221, 33, 11, 255, 76, 38, 209, 14, 237, 16, 223, 174, 157, 29,
      170, 246, 48, 86, 228, 142, 68, 193, 222, 122, 236, 91, 102, 136, 22, 197,
      148, 94, 121, 115, 80, 20, 57, 23, 138, 146, 131, 118, 234, 106, 41, 72,
      24, 123, 135, 151, 109, 90, 241, 58, 45, 130, 37, 166, 171, 184, 97, 46,
      150, 177, 216, 153, 99, 238, 117, 73, 128, 112, 252, 154, 8, 143, 10, 253,
      101, 0, 5, 226, 69, 198, 63, 56, 207, 201, 173, 43, 232, 245, 82, 167,
      81, 202, 187, 212, 217, 107, 36, 191, 113, 251, 2, 188, 149, 49, 3, 85,
      147, 211, 206, 83, 21, 30, 144, 17, 124, 240, 34, 61, 239, 18, 208, 181,
      165, 158, 160, 129, 25, 196, 254, 229, 4, 204, 200, 189, 133, 92, 231, 62,
      190, 84, 44, 70, 159, 27, 225, 192, 227, 248, 199, 110, 35, 87, 31, 55,
    )

    /**
     * Seven values, cycled by position modulo 7 in unpack.
     */
    private val BLOB_MASK = intArrayOf(120, 48, 20, 20, 118, 2, 110)

    // Packed string table; entries are decoded lazily by decrypt.
    private val PACKED_STRINGS: Array<String?> = arrayOfNulls<String>(82).also { table ->
      val count = unpack("", 8, 94, table, 0)
      unpack("", 26, 72, table, count)
    }

    /**
     * Same size as PACKED_STRINGS; each slot keeps the decoded text after its first decrypt, so
     * later calls skip the decoding loop.
     */
    private val STRING_CACHE = arrayOfNulls<String>(82)

    /**
     * The pattern comes from decrypt at class initialisation; stampEntry applies the system zone
     * each time it formats.
     */
    val DATE_FORMATTER: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decrypt(-2126814788, -2126831387, 91154259075762L.toInt()))

    // Splits a blob of length-prefixed chunks into the table, starting at the given slot; returns the next free slot.
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // pos starts at -1 so the increment at the top of the loop lands on index 0 for the first
      // chunk, which has no length character.
      var count = start
      var pos = -1
      var length = firstLength
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the key combined with the mask value for its position in
          // the chunk.
          chars[j] = (chars[j].code xor (key xor BLOB_MASK[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) {
          return count
        }
        // After the first chunk, each chunk is preceded by one character whose code is that
        // chunk's length; the next loop step skips it.
        length = blob[pos].code
      }
    }

    /**
     * The slot must land inside the 82 entries of the table, and that slot must already be filled,
     * or this throws. The result depends on index, seed and key together.
     */
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x35f) and 0xffff
      STRING_CACHE[slot]?.let { return it }
      val chars = PACKED_STRINGS[slot]!!.toCharArray()
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mix = seed xor key
      // Subtracting shift can go negative and is wrapped back into 0..255. Example: low byte 10
      // with shift 30 gives -20, then 236.
      var even = (mix and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      // The second byte of mix becomes the starting key for odd positions, wrapped the same way.
      var odd = ((mix and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the character just decoded. Each key
          // therefore depends on all earlier decoded characters at even positions; the odd branch
          // does the same for odd positions.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interning means repeated calls for the same slot return the same String instance even when
      // two threads decode it at once.
      val text = String(chars).intern()
      STRING_CACHE[slot] = text
      return text
    }
  }
}
