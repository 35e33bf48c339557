/*
 * Keeps a connection's state as a small state machine built on two shared flows. Callers submit
 * wanted states through emitState into a request flow. A coroutine launched in init checks each
 * request against the current state and forwards allowed ones to the state flow. A second
 * coroutine hands every state reaching that flow to the subclass's updateState. Log and error
 * texts come from an encoded string table that the companion decodes on first use and caches.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Closed
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connecting
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Declined
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Faulted
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.NotConnected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply displayName, updateState and terminate; both collectors run in scope, so they
 * stop when that scope is cancelled.
 */
internal abstract class ConnectionStateManager(protected val scope: CoroutineScope) {
  /**
   * Replay of one makes this flow hold just the latest state; tryEmit of initialState succeeds at
   * once because the replay slot is free, so getCurrentState has a value from construction on.
   */
  protected val states: MutableSharedFlow<ConnectionStateKind> =
      MutableSharedFlow<ConnectionStateKind>(
          replay = DEFAULT_REPLAY,
          extraBufferCapacity = DEFAULT_BUFFER,
      ).apply { tryEmit(initialState) }

  /**
   * Kept apart from states so every candidate passes isTransitionAllowed before anyone observing
   * getStateFlow sees it.
   */
  private val requests = MutableSharedFlow<ConnectionStateKind>(
    replay = DEFAULT_REPLAY,
    extraBufferCapacity = DEFAULT_BUFFER,
  )

  abstract val displayName: String

  /**
   * Read-only view, so outside callers can only change state through emitState and its checks.
   */
  fun getStateFlow(): SharedFlow<ConnectionStateKind> = states.asSharedFlow()

  /**
   * Only queues the request; the collector in init decides later whether it is applied, so the
   * caller cannot tell from this call if the state changed.
   */
  suspend fun emitState(state: ConnectionStateKind) {
    LOG.debug { displayName + decode(-1663755969, 1663748200, 79531573177533L.toInt()) + state }
    requests.emit(state)
  }

  init {
    scope.launch {
      // Requests are checked one at a time in arrival order, each against the state current at
      // that moment, so Connecting then Connected sent quickly from NotConnected both pass.
      requests.collect { newState ->
        if (isTransitionAllowed(getCurrentState(), newState)) {
          states.emit(newState)
        }
      }
    }
    scope.launch {
      // On subscribing, this collector first receives the replayed latest state, initially
      // NotConnected, and then each accepted state.
      states.collect { state -> updateState(state) }
    }
  }

  /**
   * first() on a replay-one flow returns the replayed latest value without waiting.
   */
  suspend fun getCurrentState() : ConnectionStateKind = states.first()


  abstract suspend fun updateState(state: ConnectionStateKind)
  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * True applies the state, false drops it quietly, logInvalidTransition reports an error yet
   * still applies it, and the reject helpers throw. For example Connecting to Faulted is applied,
   * Faulted to Closed is logged and applied, and Faulted to Faulted is dropped.
   */
  private fun isTransitionAllowed(
    from: ConnectionStateKind,
    to: ConnectionStateKind,
  ): Boolean {
    LOG.debug {
      displayName + decode(2135802047, -2135797904, 86343886714174L.toInt()) + from +
      decode(2135802046, -2135793026, 86343886714174L.toInt()) + to
    }

    // A repeat of the current state returns false, except NotConnected to NotConnected, which
    // throws. Terminated accepts no further target: every other state throws.
    return when (from) {
      is NotConnected -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> true
        is Connected -> logInvalidTransition(from, to)
        is Faulted -> logInvalidTransition(from, to)
        is Closed -> logInvalidTransition(from, to)
        is Declined -> logInvalidTransition(from, to)
        is Terminated -> logInvalidTransition(from, to)
      }

      is Connecting -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> false
        is Connected -> true
        is Faulted -> true
        is Closed -> true
        is Declined -> true
        is Terminated -> true
      }

      is Connected -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> logInvalidTransition(from, to)
        is Connected -> false
        is Faulted -> true
        is Closed -> true
        is Declined -> true
        is Terminated -> true
      }

      is Faulted -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> true
        is Connected -> logInvalidTransition(from, to)
        is Faulted -> false
        is Terminated -> logInvalidTransition(from, to)
        is Closed -> logInvalidTransition(from, to)
        is Declined -> logInvalidTransition(from, to)
      }

      is Closed -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> true
        is Connected -> logInvalidTransition(from, to)
        is Faulted -> logInvalidTransition(from, to)
        is Closed -> false
        is Terminated -> logInvalidTransition(from, to)
        is Declined -> logInvalidTransition(from, to)
      }

      is Declined -> when (to) {
        is NotConnected -> rejectNotConnected(from, to)
        is Connecting -> true
        is Connected -> logInvalidTransition(from, to)
        is Faulted -> logInvalidTransition(from, to)
        is Terminated -> logInvalidTransition(from, to)
        is Closed -> logInvalidTransition(from, to)
        is Declined -> false
      }

      is Terminated -> when (to) {
        is NotConnected -> rejectTerminatedTransition(from, to)
        is Connecting -> rejectTerminatedTransition(from, to)
        is Connected -> rejectTerminatedTransition(from, to)
        is Faulted -> rejectTerminatedTransition(from, to)
        is Terminated -> false
        is Closed -> rejectTerminatedTransition(from, to)
        is Declined -> rejectTerminatedTransition(from, to)
      }
    }
  }

  /**
   * error throws IllegalStateException, which propagates out of the requests collector launched in
   * init; no state may move back to NotConnected.
   */
  private fun rejectNotConnected(from: ConnectionStateKind, to: NotConnected): Nothing {
    error(decode(1551312742, -1551331848, 36634519720673L.toInt()) + from +
          decode(1551312743, -1551323629, 36634519720673L.toInt()) + to)
  }

  /**
   * Returning true means these moves are reported as errors but still take effect.
   */
  private fun logInvalidTransition(from: ConnectionStateKind, to: ConnectionStateKind): Boolean {
    LOG.error(decode(-712500109, -712493156, 8380193696246L.toInt()) + from +
              decode(-712500112, 712480004, 8380193696246L.toInt()) + to)
    return true
  }

  /**
   * Every move out of Terminated throws here, and Terminated to Terminated returns false before
   * reaching this helper.
   */
  private fun rejectTerminatedTransition(from: Terminated, to: ConnectionStateKind): Nothing {
    error(decode(1912360178, -1912363069, 52778940742006L.toInt()) + from +
          decode(1912360176, -1912355452, 52778940742006L.toInt()) + to)
  }


  companion object {
    /**
     * One replayed value is what lets getCurrentState read the current state from the flow.
     */
    private const val DEFAULT_REPLAY = 1
    /**
     * Up to ten emissions can wait beyond the replay slot before emit suspends.
     */
    private const val DEFAULT_BUFFER = 10

    // per-position masks used when unpacking the packed string blobs
    private val CHUNK_MASK = intArrayOf(31, 69, 23, 41, 2, 79, 7)

    // start offsets for the rolling decoder, chosen by the first char of an entry
    private val SUBSTITUTION = intArrayOf(
      128, 170, 111, 130, 176, 147, 236, 190, 237, 141,
      127, 148, 122, 20, 89, 13, 142, 58, 189, 113,
      77, 219, 45, 185, 25, 28, 131, 145, 234, 209,
      14, 150, 153, 242, 62, 171, 79, 215, 22, 119,
      132, 42, 195, 63, 60, 71, 172, 232, 177, 81,
      86, 74, 208, 2, 174, 249, 178, 34, 194, 23,
      227, 255, 102, 18, 36, 125, 26, 136, 253, 196,
      175, 138, 144, 47, 16, 186, 90, 188, 205, 211,
      254, 6, 3, 66, 191, 231, 59, 94, 51, 105,
      214, 7, 163, 106, 11, 203, 240, 239, 204, 210,
      159, 80, 154, 140, 67, 162, 180, 82, 61, 110,
      8, 104, 10, 55, 124, 143, 114, 40, 161, 152,
      117, 212, 220, 225, 230, 222, 39, 64, 31, 137,
      78, 115, 85, 75, 108, 243, 33, 201, 37, 202,
      228, 251, 19, 9, 88, 56, 52, 245, 123, 252,
      179, 151, 73, 223, 54, 76, 244, 221, 120, 27,
      181, 226, 15, 193, 97, 72, 17, 166, 248, 238,
      247, 70, 206, 139, 133, 1, 184, 192, 116, 167,
      83, 48, 68, 38, 99, 173, 100, 53, 199, 103,
      5, 156, 46, 198, 229, 24, 165, 57, 32, 160,
      92, 91, 217, 87, 183, 213, 126, 250, 241, 109,
      155, 118, 84, 12, 4, 93, 41, 35, 0, 49,
      112, 129, 135, 224, 182, 235, 169, 96, 216, 187,
      197, 207, 30, 50, 95, 218, 65, 134, 146, 168,
      44, 200, 149, 69, 107, 233, 157, 158, 121, 246,
      29, 98, 164, 21, 101, 43,
    )

    /**
     * Fills the nine-slot table in two passes; the second pass starts at the slot index the first
     * returned.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(9).also { table ->
      val next = unpackStrings("", 14, 9, table, 0)
      unpackStrings("", 34, 36, table, next)
    }

    /**
     * Lines up with encodedStrings by index; decode fills a slot the first time it is asked for
     * it.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val LOG = Logger.getInstance(Companion::class.java)

    val initialState: ConnectionStateKind = NotConnected

    // Splits a blob of length-prefixed chunks into the table, starting at [start]; returns the next free slot.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var position = 0
      var chunkLength = firstLength
      while (true) {
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with key combined with a CHUNK_MASK entry that repeats every
          // seven positions.
          chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
          i++
        } while (i < chars.size)
        target[index++] = String(chars).intern()
        position += chunkLength
        if (position >= blob.length) return index
        // After each chunk the next character gives the length of the following chunk; reaching
        // the blob's end returns the next free slot.
        chunkLength = blob[position].code
        position++
      }
    }

    // Decodes and caches one table entry; even and odd positions use separate rolling keys.
    private fun decode(selector: Int, key: Int, seed: Int): String {
      // Only the low sixteen bits choose the slot, and the result must fall inside the nine-entry
      // table.
      val index = (selector xor seed xor 0xfffff583.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first character's low byte picks a shift from SUBSTITUTION, subtracted from both
      // starting keys modulo 256. For mixed 0x1234 and shift 0x20, even starts at 0x14 and odd at
      // 0x12 - 0x20 + 256 = 0xF2.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // The key is rotated right three bits within a byte and XORed with the decoded
          // character, so each key depends on all earlier characters at its parity. From 0x14 the
          // rotation gives 0x82 before that XOR.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning plus the cache make later calls with the same selector return the same String
      // without decoding again.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
