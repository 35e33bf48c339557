/*
 * Echoes frames on a connection: each frame read is sent straight back until the scope stops, the
 * channel closes or a read yields null. Expected shutdown exceptions are only logged; other
 * failures may also be logged as errors and forwarded with sendError. Afterwards the channel and
 * the read buffers of the frame and error channels are closed. Log texts come from a companion
 * string table that is decoded on first use and cached per slot.
 */
package com.intellij.platform.split.connection.transport.channel

import com.intellij.platform.split.connection.session.logger
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException

private class EndpointSerializer(private val connection: FrameConnection) {
  suspend fun serve(scope: CoroutineScope) {
    logger.info(connection.name + decode(-1957058001, 1957062727))
    try {
      // Both conditions are checked before every read, so cancellation or an external close ends
      // the loop at the next frame boundary.
      while (scope.isActive && connection.channel.isOpen) {
        val frame = connection.readFrame()
        // A null frame ends the loop normally and goes straight to cleanup, with nothing sent
        // back.
        if (frame == null) {
          logger.info(connection.name + decode(-1957058002, -1957057634))
          break
        }
        connection.sendFrame(frame)
      }
    } catch (e: CancellationException) {
      // This exception and the four caught after it are only logged at info level, so none of them
      // sends an error back.
      logger.info(connection.name + decode(-1957058003, 1957057185))
    } catch (e: ClosedByInterruptException) {
      logger.info(connection.name + decode(-1957058004, 1957038203))
    } catch (e: InterruptedException) {
      logger.info(connection.name + decode(-1957058005, -1957064909))
    } catch (e: ClosedChannelException) {
      logger.info(connection.name + decode(-1957058006, -1957067021))
    } catch (e: NeedsReadException) {
      logger.info(connection.name + decode(-1957058007, -1957055543))
    }
    catch (e: Throwable) {
      logger.info(connection.name + decode(-1957058008, 1957064418) + e.message)
      // Messages containing this table string are only logged. Otherwise a non-IOException is also
      // logged as an error, and every such failure, IOException included, is forwarded through
      // sendError.
      if (e.message?.contains(decode(-1957058009, 1957061863)) != true) {
        if (e !is IOException) {
          logger.error(connection.name + decode(-1957058010, -1957068672) + e.message, e)
        }
        logger.info(connection.name + decode(-1957058011, 1957049091) + e.message)
        connection.sendError(e)
      }
    }
    // Each cleanup step is wrapped on its own, so a failure while closing one resource does not
    // skip the others.
    runCatching {
      logger.info(connection.name + decode(-1957058012, -1957036318) + connection.channel.hashCode() +
                  decode(-1957058013, 1957054939) + connection.channel.isOpen)
      connection.channel.close()
    }
    runCatching {
      logger.info(connection.name + decode(-1957058014, 1957041283))
      connection.frameChannel.newReadBuffer().close()
    }
    runCatching {
      logger.info(connection.name + decode(-1957058015, 1957037302))
      connection.errorChannel.newReadBuffer().close()
    }
  }

  private companion object {
    private const val STRING_KEY = 138579076852912L

    /**
     * Seven masks cycle across each chunk's characters and are combined with that table's chunk
     * key.
     */
    private val CHUNK_MASKS = intArrayOf(84, 1, 35, 98, 31, 64, 14)

    /**
     * The 256 entries are indexed by the low byte of an entry's first character and give the
     * amount subtracted from both starting keys in decode.
     */
    private val SHIFTS = intArrayOf(
      37, 23, 98, 94, 165, 194, 246, 196, 240, 217,
      208, 141, 206, 136, 99, 253, 160, 14, 71, 209,
      80, 248, 32, 173, 85, 95, 118, 24, 58, 101,
      154, 213, 8, 199, 67, 5, 10, 214, 171, 77,
      89, 106, 38, 127, 216, 157, 153, 232, 48, 128,
      205, 62, 39, 201, 3, 158, 150, 96, 73, 203,
      243, 103, 146, 179, 162, 175, 53, 81, 134, 188,
      181, 63, 110, 230, 21, 151, 223, 224, 86, 235,
      189, 7, 74, 132, 178, 221, 250, 152, 219, 180,
      76, 108, 229, 212, 168, 69, 92, 16, 198, 176,
      30, 51, 172, 191, 111, 142, 0, 210, 159, 190,
      145, 184, 242, 46, 166, 233, 87, 113, 20, 12,
      100, 218, 11, 247, 40, 174, 192, 91, 109, 117,
      6, 245, 41, 82, 13, 22, 66, 15, 228, 220,
      156, 72, 225, 79, 147, 102, 83, 170, 185, 237,
      255, 238, 254, 104, 183, 234, 251, 161, 211, 97,
      18, 55, 200, 75, 155, 70, 193, 25, 222, 195,
      4, 17, 93, 60, 163, 164, 231, 148, 239, 119,
      120, 28, 1, 130, 33, 182, 133, 249, 2, 31,
      135, 241, 78, 9, 123, 226, 177, 27, 43, 143,
      202, 65, 49, 138, 107, 26, 35, 122, 169, 59,
      84, 88, 47, 131, 56, 112, 144, 186, 137, 64,
      125, 207, 121, 45, 44, 227, 129, 139, 54, 36,
      124, 116, 204, 42, 50, 90, 61, 68, 29, 126,
      105, 167, 57, 34, 52, 197, 187, 19, 236, 149,
      252, 140, 215, 115, 244, 114
    )

    /**
     * Holds 16 masked entries filled by init and indexed by the slot that decode computes.
     */
    private val encodedStrings: Array<String?>

    init {
      // Two length-prefixed chunk tables, each chunk masked with its own key
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var chunkLength = '+'.code
      var offset = -1
      var chunkKey = 58
      var lastTable = false
      // The first chunk's length comes from the starting value, and each later length is read from
      // the character just after the previous chunk; once the first table runs out, the loop
      // switches to the second table with a new length and key.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // For example, with chunk key 58, position 8 uses CHUNK_MASKS[1] = 1, so its character
          // is XORed with 59.
          chars[j] = (chars[j].code xor (chunkKey xor CHUNK_MASKS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < data.length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastTable) break
        data = ""
        chunkLength = '3'.code
        offset = -1
        chunkKey = 9
        lastTable = true
      }
      encodedStrings = strings
    }

    private val decodedStrings = arrayOfNulls<String>(16)

    /** Decodes an entry of the encoded string table and caches the result. */
    fun decode(index: Int, seed: Int): String {
      val key = STRING_KEY.toInt()
      // Only the low 16 bits are kept; the result must fall within the 16-entry tables.
      val slot = (index xor key xor 0xffff869f.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // Each starting key is one byte of seed XOR key minus the shift, wrapped into 0..255; a byte
      // of 10 with shift 37 gives -27 + 256 = 229.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
          // 229 becomes 188 before that XOR; each character depends on earlier ones of the same
          // parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Caching the result makes later calls with the same index return it without decoding again.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
