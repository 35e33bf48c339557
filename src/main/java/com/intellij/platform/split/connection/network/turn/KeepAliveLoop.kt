/*
 * Keeps a TURN allocation and its channel bindings alive: while a lifetime is alive it wakes after
 * a fixed delay and refreshes whatever reports that a refresh is due. Log messages are rebuilt on
 * demand by KeepAliveStrings.decode from a table filled once when that object is first used, and
 * decoded text is cached per slot. A failure inside one pass is logged and the loop goes on, while
 * cancellation, interruption or an error outside the per-pass try ends it with a log entry.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Only its low 32 bits are used, as the salt in every decode call.
 */
private const val KEY = 119659181772104L

// Holds the encoded log messages and turns them back into text on first use.
private object KeepAliveStrings {
  /**
   * Both arrays use the same 14 slots: encoded holds what unpack stored, cache the decoded text,
   * so later calls for a slot skip decoding.
   */
  private val encoded: Array<String?> = arrayOfNulls(14)
  private val cache: Array<String?> = arrayOfNulls(14)

  private val MASK = intArrayOf(70, 113, 46, 75, 70, 127, 108)

  private val SEED = intArrayOf(
    107, 153, 237, 212, 65, 114, 119, 215, 253, 213,
    130, 50, 21, 123, 10, 81, 155, 25, 195, 53,
    227, 210, 246, 200, 252, 129, 58, 188, 80, 74,
    168, 99, 205, 173, 104, 191, 161, 76, 38, 68,
    248, 224, 32, 108, 137, 151, 34, 189, 220, 132,
    67, 192, 40, 31, 30, 245, 186, 51, 143, 75,
    112, 180, 250, 91, 209, 4, 193, 204, 47, 138,
    239, 235, 164, 3, 63, 35, 133, 225, 83, 159,
    43, 147, 187, 52, 222, 106, 13, 17, 228, 156,
    14, 41, 181, 66, 15, 236, 116, 36, 178, 109,
    247, 196, 158, 88, 190, 223, 172, 233, 226, 242,
    202, 77, 56, 28, 165, 2, 243, 73, 139, 255,
    39, 37, 140, 95, 49, 89, 211, 203, 70, 145,
    177, 182, 149, 221, 69, 179, 171, 199, 254, 60,
    183, 7, 79, 93, 216, 208, 214, 244, 44, 201,
    249, 45, 54, 94, 86, 131, 251, 6, 110, 126,
    64, 103, 92, 218, 22, 241, 8, 115, 90, 197,
    20, 18, 194, 33, 141, 113, 150, 124, 24, 146,
    135, 9, 59, 87, 219, 105, 98, 62, 176, 12,
    127, 230, 157, 175, 152, 234, 78, 240, 19, 207,
    117, 26, 42, 134, 5, 29, 85, 101, 162, 232,
    184, 120, 61, 128, 198, 72, 97, 121, 100, 185,
    96, 27, 82, 206, 55, 48, 0, 71, 111, 46,
    167, 148, 163, 23, 102, 142, 169, 11, 118, 166,
    57, 154, 1, 170, 136, 174, 231, 84, 144, 16,
    238, 122, 217, 125, 229, 160
  )

  /**
   * The second unpack starts at the slot count returned by the first, so both groups fill
   * consecutive slots.
   */
  init {
    val count = unpack("", '8'.code, 78, 0)
    unpack("", '='.code, 15, count)
  }

  // Splits length-prefixed segments out of the data and stores them, returns the next free slot.
  private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
    var count = start
    var length = firstLength
    var pos = -1
    // pos starts at -1 and is incremented each pass to step over the length character before the
    // next segment; the first segment's length comes from firstLength.
    while (true) {
      pos++
      val chars = data.substring(pos, pos + length).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (key xor MASK[j % 7])).toChar()
      }
      encoded[count++] = String(chars).intern()
      pos += length
      // The loop stops once the position after a segment reaches the end of data; otherwise the
      // character there gives the next segment's length.
      if (pos >= data.length) {
        return count
      }
      length = data[pos].code
    }
  }

  fun decode(id: Int, keyBits: Int, salt: Int): String {
    // Only the low 16 bits survive the mask, and the index must be below 14 for the array reads to
    // succeed.
    val index = (id xor salt xor 0xffff82ed.toInt()) and 0xffff
    cache[index]?.let { return it }
    val chars = encoded[index]!!.toCharArray()
    val seed = SEED[chars[0].code and 0xff]
    val mixed = keyBits xor salt
    // The low byte of keyBits xor salt seeds the even key and the next byte the odd key;
    // subtracting the seed can go negative, so 256 is added, e.g. byte 10 with seed 20 gives 246.
    var evenKey = (mixed and 0xff) - seed
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - seed
    if (oddKey < 0) {
      oddKey += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // Each key is rotated right by three bits within a byte and XORed with the decoded
        // character, so later characters depend on earlier ones; a key of 1 rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val text = String(chars).intern()
    cache[index] = text
    return text
  }
}

internal suspend fun TurnClient.keepAliveLoop(lifetime: Lifetime, refreshDelay: Duration) {
  try {
    isKeepAliveThreadRunning.set(true)
    TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15519).toChar().code, -1392880890 + -(-31983).toChar().code, KEY.toInt()))

    while (lifetime.isAlive) {
      // Cancellation makes delay throw outside the per-pass try, so the outer handler catches it
      // and the loop ends.
      delay(refreshDelay)

      TurnClient.logger.debug {
        KeepAliveStrings.decode(-1392880890 + -(-15518).toChar().code, -1392880890 - 24317, KEY.toInt())
      }

      val activeAllocation = getActiveAllocationOrNull()

      TurnClient.logger.debug {
        KeepAliveStrings.decode(-1392880890 + -(-15521).toChar().code, -1392880890 + -(-30836).toChar().code, KEY.toInt()) + activeAllocation?.relayedAddress
      }

      // A missing allocation, or one whose own lifetime has ended, only skips this pass; the loop
      // waits for the next delay.
      if (activeAllocation == null) {
        TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15520).toChar().code, -1392880890 - 29293, KEY.toInt()))
        continue
      }

      if (activeAllocation.lifetime.isNotAlive) {
        TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15515).toChar().code, 1392880890 + 27450, KEY.toInt()))
        continue
      }

      // A TurnError or any other Throwable from refreshing is logged with its message and the loop
      // continues.
      try {
        if (activeAllocation.isRefreshRequired) {
          refreshAllocation()
        }

        TurnClient.logger.debug {
          KeepAliveStrings.decode(-1392880890 + -(-15514).toChar().code, -1392880890 + -(-13548).toChar().code, KEY.toInt())
        }

        // Runs after the allocation refresh; each channel needing renewal is rebound on its own
        // channel number to the same peer over UDP.
        socket.peersByChannel.values.forEach { channel ->
          if (channel.isRefreshRequired) {
            channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
          }
        }
      } catch (e: TurnError) {
        TurnClient.logger.error(KeepAliveStrings.decode(-1392880890 + -(-15516).toChar().code, -1392880890 + -(-24413).toChar().code, KEY.toInt()) + e.message, e)
      } catch (t: Throwable) {
        TurnClient.logger.error(KeepAliveStrings.decode(-1392880890 + -(-15527).toChar().code, -1392880890 + -(-12867).toChar().code, KEY.toInt()) + t.message, t)
      }
    }

    // Reached when lifetime.isAlive is false at a loop check, the normal exit.
    TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15526).toChar().code, 1392880890 + (-15580).toChar().code, KEY.toInt()))
  } catch (e: InterruptedException) {
    // None of these handlers rethrows, so the function always returns normally.
    TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15529).toChar().code, -1392880890 - 31643, KEY.toInt()))
  } catch (e: CancellationException) {
    TurnClient.logger.info(KeepAliveStrings.decode(-1392880890 + -(-15528).toChar().code, 1392880890 + (-17585).toChar().code, KEY.toInt()))
  } catch (t: Throwable) {
    TurnClient.logger.error(KeepAliveStrings.decode(-1392880890 + -(-15523).toChar().code, 1392880890 + 21440, KEY.toInt()) + t.message, t)
  }
}
