/*
 * Runs one transport-creation attempt and reports how it ended to a registry and a future that are
 * passed in. run opens a lifetime nested in the given one and asks the connector to start a
 * transport. If it gets one, it records the attempt number, attaches the transport through the
 * registry, waits for its connection, and only then tries to complete the future. When no
 * transport comes back, the wait fails, the future is already completed, or an exception is
 * thrown, run calls registry.notifyCreatorFinished with the same counter, future, tag and attempt
 * and with the nested lifetime. Log text comes from a string table in the companion object,
 * unpacked once when the class loads and decoded slot by slot on first use.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The counter and tag are only passed on to the registry. The future is passed on too, and is read
 * here only through complete.
 */
internal class ConnectSessionJob(
  private val lifetimeDefinition: LifetimeDefinition,
  private val connector: TransportCreator,
  private val logPrefix: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val future: CompletableFuture<ConnectionSession>,
  private val counter: AtomicInteger,
  private val tag: String
) {
  /**
   * Returns normally for every outcome handled inside. Only a throwable raised within the inner
   * catch block escapes, after one more debug line is logged.
   */
  suspend fun run() {
    // Converting the Long with toInt keeps its low 32 bits. This value is the seed for every
    // decodeString call in run.
    val stringKey = 124677979103692L.toInt()
    logger.debug { "$logPrefix${decodeString(626514600 + 19208, 626514600 + 38609, stringKey)}" }
    // The transport runs under this nested lifetime, so it ends when the outer lifetime ends. On
    // the success path run does not terminate it, and on the other paths it goes to the registry.
    val transportLifetimeDefinition = lifetimeDefinition.createNested()
    try {
      try {
        logger.debug { "$logPrefix${decodeString(626514600 + 19209, 626514600 + 24522, stringKey)}${connector.name}" }
        // A null result means the connector produced no transport. That case is handled as a
        // finished creator, not as an error.
        val connectedResult = connector.startAndAwait(transportLifetimeDefinition)
        logger.info("$logPrefix${decodeString(626514600 + 19210, -626514600 - 42298, stringKey)}${connectedResult?.name}")
        if (connectedResult == null) {
          logger.debug { "$logPrefix${decodeString(626514600 + 19211, 626514600 + 28625, stringKey)}" }
          registry.notifyCreatorFinished(counter = counter, future = future, tag = tag, attempt = attempt, logPrefix = logPrefix, connector = connector, lifetimeDefinition = transportLifetimeDefinition)
          logger.debug { "$logPrefix${decodeString(626514600 + 19212, 626514600 + 31441, stringKey)}" }
          return
        }
        // The attempt number is set before the transport is handed to the registry.
        connectedResult.setAttempt(attempt)
        registry.attachTransportFor(logPrefix, connectedResult)
        // A false result means the connection was not established. The transport is then reported
        // as finished without touching the future.
        val waitResult = registry.waitForConnectionFor(logPrefix, connectedResult)
        if (!waitResult) {
          logger.info("$logPrefix${decodeString(626514600 + 19213, 626514600 + 40749, stringKey)}${connectedResult.name}${decodeString(626514600 + 19214, -626514600 - 21122, stringKey)}")
          registry.notifyCreatorFinished(counter = counter, future = future, tag = tag, attempt = attempt, logPrefix = logPrefix, connector = connector, lifetimeDefinition = transportLifetimeDefinition)
          logger.debug { "$logPrefix${decodeString(626514600 + 19215, 626514600 + 23838, stringKey)}" }
          return
        }
        logger.info("$logPrefix${decodeString(626514600 + 19216, 626514600 + 38312, stringKey)}${connectedResult.name}${decodeString(626514600 + 19217, 626514600 + 37169, stringKey)}")
        // CompletableFuture.complete returns false when the future was already completed or
        // cancelled, so only the first completion wins.
        val resultCompleted = future.complete(connectedResult)
        logger.debug { "$logPrefix${decodeString(626514600 + 19218, 626514600 + 26214, stringKey)}${connectedResult.name}${decodeString(626514600 + 19219, -626514600 - 30933, stringKey)}$resultCompleted" }
        // A transport that connected but could not complete the future has its sequence cancelled
        // before it is reported as finished.
        if (!resultCompleted) {
          logger.warn("$logPrefix${decodeString(626514600 + 19220, 626514600 + 25687, stringKey)}${connectedResult.name}${decodeString(626514600 + 19221, -626514600 - 32862, stringKey)}")
          connectedResult.sequence.cancel()
          registry.notifyCreatorFinished(counter = counter, future = future, tag = tag, attempt = attempt, logPrefix = logPrefix, connector = connector, lifetimeDefinition = transportLifetimeDefinition)
          logger.debug { "$logPrefix${decodeString(626514600 + 19215, 626514600 + 23838, stringKey)}" }
          return
        }
        // On success notifyCreatorFinished is not called, and transportLifetimeDefinition stays
        // alive for the connected transport.
        logger.info("$logPrefix${decodeString(626514600 + 19222, -626514600 - 21482, stringKey)}${connectedResult.name}")
        logger.debug { "$logPrefix${decodeString(626514600 + 19215, 626514600 + 23838, stringKey)}" }
      }
      catch (t: Throwable) {
        // Every Throwable from the steps above, cancellation included, ends up here. It is logged
        // with its message and reported as a finished creator instead of being rethrown.
        logger.debug("$logPrefix${decodeString(626514600 + 19223, -626514600 - 36446, stringKey)}${connector.name}${decodeString(626514600 + 19192, 626514600 + 15900, stringKey)}${t.message}", t)
        registry.notifyCreatorFinished(counter = counter, future = future, tag = tag, attempt = attempt, logPrefix = logPrefix, connector = connector, lifetimeDefinition = transportLifetimeDefinition)
        logger.debug { "$logPrefix${decodeString(626514600 + 19215, 626514600 + 23838, stringKey)}" }
      }
    }
    catch (e: Throwable) {
      // A failure while handling the error is still reported as the end of the job before it propagates
      logger.debug { "$logPrefix${decodeString(626514600 + 19215, 626514600 + 23838, stringKey)}" }
      throw e
    }
  }

  /**
   * Shared by all instances: the unpacked table of 18 encoded entries and a cache of decoded
   * entries at the same indexes.
   */
  companion object {
    private val encodedStrings: Array<String?>
    /**
     * A null slot means the entry has not been decoded yet. decodeString fills it on first
     * request.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    init {
      val strings = arrayOfNulls<String>(18)
      // The first call fills slots from 0 and returns the next free index. The second call appends
      // its entries after the first call's entries.
      val count = unpackStrings("", 0x15, 49, strings, 0)
      unpackStrings("", 0x19, 57, strings, count)
      encodedStrings = strings
    }

    // Splits a packed table into length-prefixed segments and unmasks each of them
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // The first segment's length is given by the caller. Each later length is read from the
        // single character just before that segment.
        val chars = packed.substring(position, position + length).toCharArray()
        var i = 0
        // Each character is XORed with the seed combined with a mask that depends on the
        // character's position within its segment.
        do {
          chars[i] = (chars[i].code xor (seed xor segmentMask(i))).toChar()
          i++
        }
        while (i < chars.size)
        // The return value counts every slot written, so the caller can continue from it.
        into[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          break
        }
        // The length character is skipped by position++, so it never becomes part of a segment.
        length = packed[position].code
        position++
      }
      return count
    }

    /**
     * The mask repeats every 7 positions. For example, index 9 gives 9 % 7 = 2 and so mask 98.
     */
    private fun segmentMask(index: Int): Int = when (index % 7) {
      0 -> 17
      1 -> 123
      2 -> 98
      3 -> 46
      4 -> 72
      5 -> 13
      else -> 117
    }

    // Lazily decrypts a table entry and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index XOR seed XOR a fixed constant. It must fall in 0..17,
      // or the array access fails.
      val slot = (index xor seed xor 0xffffc47c.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The shift comes from the low byte of the first encoded character. That value is always
        // in 0..255, which is the range keyShift handles.
        val shift = keyShift(chars[0].code and 0xff)
        val mixed = key xor seed
        // Two 8-bit starting keys are taken from key XOR seed: the even key from its low byte and
        // the odd key from its second byte. Each is lowered by the shift and wrapped into 0..255.
        // For example, a byte of 10 with shift 84 gives 10 - 84 = -74, and -74 + 256 = 182.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so each output
        // depends on all earlier characters of the same parity. For example, key 0x01 rotates to
        // 0x20 before that XOR.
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
        // Once a slot is cached, later calls return it whatever key they pass. The key only
        // affects the first decode of each slot.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps a byte value to a shift that is subtracted from both starting keys. Cases 0 through 254
     * are listed, so within the byte range the else branch is taken only for 255.
     */
    private fun keyShift(value: Int): Int = when (value) {
      0 -> 84
      1 -> 151
      2 -> 104
      3 -> 89
      4 -> 102
      5 -> 198
      6 -> 0
      7 -> 173
      8 -> 123
      9 -> 176
      10 -> 117
      11 -> 91
      12 -> 222
      13 -> 86
      14 -> 185
      15 -> 134
      16 -> 136
      17 -> 138
      18 -> 83
      19 -> 48
      20 -> 252
      21 -> 128
      22 -> 26
      23 -> 18
      24 -> 229
      25 -> 5
      26 -> 113
      27 -> 25
      28 -> 186
      29 -> 122
      30 -> 51
      31 -> 101
      32 -> 12
      33 -> 233
      34 -> 6
      35 -> 191
      36 -> 10
      37 -> 64
      38 -> 156
      39 -> 241
      40 -> 150
      41 -> 148
      42 -> 172
      43 -> 171
      44 -> 35
      45 -> 87
      46 -> 137
      47 -> 183
      48 -> 94
      49 -> 253
      50 -> 181
      51 -> 167
      52 -> 251
      53 -> 57
      54 -> 190
      55 -> 45
      56 -> 39
      57 -> 30
      58 -> 234
      59 -> 184
      60 -> 182
      61 -> 1
      62 -> 135
      63 -> 75
      64 -> 69
      65 -> 220
      66 -> 43
      67 -> 120
      68 -> 250
      69 -> 105
      70 -> 73
      71 -> 119
      72 -> 254
      73 -> 100
      74 -> 14
      75 -> 70
      76 -> 8
      77 -> 160
      78 -> 71
      79 -> 77
      80 -> 242
      81 -> 127
      82 -> 66
      83 -> 213
      84 -> 121
      85 -> 207
      86 -> 223
      87 -> 140
      88 -> 20
      89 -> 179
      90 -> 180
      91 -> 4
      92 -> 109
      93 -> 175
      94 -> 82
      95 -> 40
      96 -> 187
      97 -> 211
      98 -> 149
      99 -> 205
      100 -> 27
      101 -> 68
      102 -> 157
      103 -> 208
      104 -> 217
      105 -> 76
      106 -> 240
      107 -> 226
      108 -> 62
      109 -> 188
      110 -> 197
      111 -> 13
      112 -> 2
      113 -> 79
      114 -> 238
      115 -> 85
      116 -> 204
      117 -> 29
      118 -> 174
      119 -> 55
      120 -> 224
      121 -> 248
      122 -> 194
      123 -> 169
      124 -> 227
      125 -> 214
      126 -> 54
      127 -> 65
      128 -> 209
      129 -> 103
      130 -> 221
      131 -> 22
      132 -> 130
      133 -> 32
      134 -> 41
      135 -> 244
      136 -> 74
      137 -> 131
      138 -> 200
      139 -> 133
      140 -> 165
      141 -> 239
      142 -> 15
      143 -> 99
      144 -> 49
      145 -> 125
      146 -> 96
      147 -> 16
      148 -> 50
      149 -> 7
      150 -> 61
      151 -> 53
      152 -> 202
      153 -> 228
      154 -> 115
      155 -> 206
      156 -> 139
      157 -> 46
      158 -> 118
      159 -> 195
      160 -> 235
      161 -> 114
      162 -> 163
      163 -> 63
      164 -> 178
      165 -> 161
      166 -> 210
      167 -> 80
      168 -> 216
      169 -> 177
      170 -> 255
      171 -> 95
      172 -> 246
      173 -> 67
      174 -> 72
      175 -> 60
      176 -> 19
      177 -> 88
      178 -> 215
      179 -> 81
      180 -> 33
      181 -> 111
      182 -> 112
      183 -> 232
      184 -> 24
      185 -> 141
      186 -> 155
      187 -> 126
      188 -> 189
      189 -> 192
      190 -> 230
      191 -> 31
      192 -> 170
      193 -> 90
      194 -> 124
      195 -> 107
      196 -> 152
      197 -> 245
      198 -> 212
      199 -> 237
      200 -> 28
      201 -> 243
      202 -> 231
      203 -> 147
      204 -> 144
      205 -> 247
      206 -> 145
      207 -> 34
      208 -> 36
      209 -> 3
      210 -> 236
      211 -> 23
      212 -> 21
      213 -> 168
      214 -> 106
      215 -> 56
      216 -> 164
      217 -> 17
      218 -> 9
      219 -> 132
      220 -> 108
      221 -> 92
      222 -> 97
      223 -> 47
      224 -> 110
      225 -> 201
      226 -> 193
      227 -> 154
      228 -> 59
      229 -> 153
      230 -> 58
      231 -> 143
      232 -> 219
      233 -> 42
      234 -> 249
      235 -> 158
      236 -> 129
      237 -> 142
      238 -> 37
      239 -> 162
      240 -> 98
      241 -> 78
      242 -> 166
      243 -> 11
      244 -> 146
      245 -> 52
      246 -> 44
      247 -> 38
      248 -> 116
      249 -> 203
      250 -> 93
      251 -> 199
      252 -> 159
      253 -> 225
      254 -> 218
      else -> 196
    }
  }
}
