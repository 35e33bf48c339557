/*
 * Wraps an open SocketChannel as an ObservableConnection whose connected property tracks the
 * socket's lifecycle. The constructor checks the channel, logs every state change and starts
 * runLoop on the IO dispatcher under the given lifetime. closeSocketOnCancel is the cancel
 * callback that stops that job and closes the socket. runLoop finishes the connect, waits until
 * the channel reports connected, then polls until it drops, publishing DisconnectedState,
 * ClosedState or an ActiveValue holding the failure. Log texts come from a companion table that
 * decryptString decodes on demand and caches per slot.
 */
package com.intellij.platform.split.connection.api

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.settings.timeouts.ReconnectTimeouts
import com.intellij.platform.split.connection.framing.ActiveValue
import com.intellij.platform.split.connection.framing.Endpoint
import com.intellij.platform.split.connection.framing.ClosedState
import com.intellij.platform.split.connection.framing.DisconnectedState
import com.intellij.platform.split.connection.framing.ObservableProperty
import com.intellij.platform.split.connection.framing.describeState
import com.intellij.platform.split.connection.session.logger
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

/**
 * The lifetime owns both the logging subscription and the polling job, and byteChannel hands out
 * the same socket for reads and writes.
 */
class SocketConnection(lifetime: Lifetime, connectionName: String, private val socketChannel: SocketChannel) :
  ObservableConnection {
  /**
   * The decoded prefix plus connectionName starts every log line of this class.
   */
  override val name: String =
    "${decryptString(1401007230 - 6463, -1401007230 - 145, 28298138502296L.toInt())}$connectionName"

  /**
   * Never rethrows a connect failure: it ends by publishing a state instead. Cancellation is
   * rethrown so the launching job can finish.
   */
  private suspend fun runLoop() {
    // One key is shared by every decryptString call in this method, and each call differs only in
    // its index and seed.
    val stringKey = 60647467930378L.toInt()
    val sleepWhilePolling = 10.milliseconds
    val sleepBetweenChecks = 50.milliseconds
    try {
      logger.debug { name + decryptString(1765250760 - 4639, 1765250760 + 3880, stringKey) }
      // Catching Throwable here also swallows cancellation during finishConnect, turning it into
      // an ActiveValue and a plain return.
      try {
        logger.trace { name + decryptString(1765250760 - 4642, -1765250760 - 5752, stringKey) }
        // Completes a pending non-blocking connect
        runInterruptible {
          socketChannel.finishConnect()
        }
      }
      catch (t: Throwable) {
        logger.warn(name + decryptString(1765250760 - 4641, -1765250760 - 6664, stringKey), t)
        connected.setIfChanged(ActiveValue(t))
        return
      }
      logger.trace { name + decryptString(1765250760 - 4644, 1765250760 + 9768, stringKey) }
      // A non-blocking connect can leave isConnected false for a while after finishConnect, so the
      // loop retries every 10 ms while the channel stays open.
      while (true) {
        if (!socketChannel.isConnected) {
          if (socketChannel.isOpen) {
            // try to spin check until isConnected is set to true
            delay(sleepWhilePolling)
            continue
          }
        }
        // Reached when the channel is connected or closed. A closed channel is reported as an
        // IOException and ends the loop, even if it was connected.
        if (!socketChannel.isOpen) {
          logger.trace { name + decryptString(1765250760 - 4643, -1765250760 - -5334, stringKey) }
          connected.setIfChanged(ActiveValue(IOException(decryptString(1765250760 - 4646, -1765250760 - 8817, stringKey))))
          return
        }
        break
      }
      logger.debug { name + decryptString(1765250760 - 4645, -1765250760 - 4475, stringKey) }
      // Published only after the channel has reported connected and open.
      connected.set(DisconnectedState)
      logger.debug { name + decryptString(1765250760 - 4648, 1765250760 - 1846, stringKey) }
      try {
        // Each delay is a cancellation point, so cancelling the job leaves this loop through the
        // catch below.
        while (socketChannel.isConnected) {
          delay(sleepBetweenChecks)
        }
      }
      catch (t: Throwable) {
        // ClosedState is set before rethrowing, so the outer handlers still see the original
        // throwable: cancellation propagates, and anything else ends as an ActiveValue.
        logger.debug { name + decryptString(1765250760 - 4618, -1765250760 - 8632, stringKey) }
        connected.set(ClosedState)
        throw t
      }
      logger.debug { name + decryptString(1765250760 - 4647, -1765250760 - 15804, stringKey) }
      connected.set(ClosedState)
      logger.debug { name + decryptString(1765250760 - 4617, -1765250760 - 15123, stringKey) }
    }
    catch (t: CancellationException) {
      // Rethrown so the coroutine completes as cancelled rather than as failed.
      logger.debug { name + decryptString(1765250760 - 4620, -1765250760 - -1933, stringKey) }
      throw t
    }
    catch (t: Throwable) {
      // Any other failure, including one from the polling loop after ClosedState was set, is
      // logged with its message and published.
      logger.warn(name + decryptString(1765250760 - 4619, 1765250760 + 5885, stringKey) + t.message, t)
      connected.setIfChanged(ActiveValue(t))
    }
  }

  /**
   * prev is empty for the first observed value, and asNullable turns that into null for
   * describeState.
   */
  private fun logConnectionState(prev: Maybe<Endpoint>, new: Endpoint) {
    logger.info(describeState(prev.asNullable, new))
  }

  /**
   * The job is cancelled before the socket is closed, so runLoop's delay throws and it records
   * ClosedState. Close errors other than cancellations are only logged.
   */
  private fun closeSocketOnCancel(job: Job) {
    job.cancel()
    if (socketChannel.isOpen) {
      try {
        socketChannel.close()
      }
      catch (e: ProcessCanceledException) {
        // Both cancellation types are rethrown so the caller's cancellation is not lost behind a
        // logged warning.
        throw e
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        logger.warn(null, e)
      }
    }
  }

  /**
   * connected and byteChannel stay above init because Kotlin runs property initializers and init
   * blocks in declaration order, and init subscribes to connected.
   */
  override val connected: ObservableProperty = ObservableProperty()

  override val byteChannel: ByteChannel = socketChannel

  init {
    val stringKey = 28298138502296L.toInt()
    // A closed channel fails construction with IllegalArgumentException, and nothing is launched.
    require(socketChannel.isOpen) {
      name + decryptString(1401007230 - 6470, -1401007230 - 20981, stringKey) + javaClass.simpleName +
      decryptString(1401007230 - 6469, -1401007230 - -11061, stringKey)
    }
    // Each transition is logged with its previous value, for as long as the lifetime lives.
    connected.adviseWithPrev(lifetime) { p, n -> logConnectionState(p, n) }
    // Runs runLoop on Dispatchers.IO under the lifetime. It passes the reconnect timeout and
    // closeSocketOnCancel as the callback that receives the job.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decryptString(1401007230 - 6468, 1401007230 + 7490, stringKey),
      ReconnectTimeouts.timeout.value,
      { job -> closeSocketOnCancel(job) },
      Dispatchers.IO,
    ) {
      runLoop()
    }
  }

  private companion object {
    /**
     * Filled once by the companion init; entries are read by decryptString at the slot it
     * computes.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings: a null entry means that slot has not been decoded yet.
     */
    private val decodedStrings: Array<String?>

    // Builds the encoded string table from its packed chunks
    init {
      // Holds 24 slots, so any slot decryptString computes must fall in 0..23.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var pos = -1
      var chunkKey = 121
      var firstPass = true
      // Each chunk's chars are XORed with chunkKey xor a position mask. The char right after a
      // chunk gives the next chunk's length, and a second pass with its own starting length and
      // key fills the remaining slots.
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask repeats every 7 characters: position 7 reuses the mask of position 0.
          val mask = when (j % 7) {
            0 -> 104
            1 -> 41
            2 -> 40
            3 -> 15
            4 -> 111
            5 -> 4
            else -> 119
          }
          chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
          j++
        }
        while (j < chars.size)
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        if (!firstPass) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 7
        pos = -1
        chunkKey = 42
        firstPass = false
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // index, key and the constant are XORed and cut to 16 bits. For example, if index xor key
      // equals the constant's low 16 bits, the slot is 0.
      val slot = (index xor key xor 0xffffd7a4.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded char's low byte selects, through a fixed 256-case table, the shift
        // taken off both running keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 90
          1 -> 40
          2 -> 237
          3 -> 53
          4 -> 136
          5 -> 185
          6 -> 73
          7 -> 240
          8 -> 115
          9 -> 60
          10 -> 63
          11 -> 45
          12 -> 149
          13 -> 70
          14 -> 238
          15 -> 253
          16 -> 229
          17 -> 48
          18 -> 200
          19 -> 226
          20 -> 89
          21 -> 13
          22 -> 122
          23 -> 189
          24 -> 230
          25 -> 21
          26 -> 97
          27 -> 148
          28 -> 6
          29 -> 9
          30 -> 191
          31 -> 112
          32 -> 72
          33 -> 138
          34 -> 84
          35 -> 175
          36 -> 24
          37 -> 196
          38 -> 2
          39 -> 26
          40 -> 213
          41 -> 241
          42 -> 105
          43 -> 180
          44 -> 85
          45 -> 33
          46 -> 169
          47 -> 220
          48 -> 58
          49 -> 153
          50 -> 120
          51 -> 87
          52 -> 55
          53 -> 49
          54 -> 157
          55 -> 221
          56 -> 255
          57 -> 36
          58 -> 124
          59 -> 100
          60 -> 150
          61 -> 155
          62 -> 8
          63 -> 17
          64 -> 139
          65 -> 208
          66 -> 197
          67 -> 101
          68 -> 59
          69 -> 69
          70 -> 251
          71 -> 7
          72 -> 77
          73 -> 167
          74 -> 91
          75 -> 64
          76 -> 34
          77 -> 236
          78 -> 106
          79 -> 204
          80 -> 134
          81 -> 123
          82 -> 30
          83 -> 1
          84 -> 164
          85 -> 16
          86 -> 94
          87 -> 203
          88 -> 172
          89 -> 239
          90 -> 61
          91 -> 201
          92 -> 131
          93 -> 217
          94 -> 54
          95 -> 187
          96 -> 181
          97 -> 209
          98 -> 119
          99 -> 216
          100 -> 76
          101 -> 252
          102 -> 222
          103 -> 47
          104 -> 32
          105 -> 193
          106 -> 10
          107 -> 0
          108 -> 235
          109 -> 178
          110 -> 103
          111 -> 183
          112 -> 107
          113 -> 129
          114 -> 81
          115 -> 86
          116 -> 225
          117 -> 117
          118 -> 102
          119 -> 96
          120 -> 62
          121 -> 195
          122 -> 130
          123 -> 210
          124 -> 166
          125 -> 109
          126 -> 41
          127 -> 114
          128 -> 143
          129 -> 3
          130 -> 206
          131 -> 190
          132 -> 147
          133 -> 11
          134 -> 78
          135 -> 132
          136 -> 234
          137 -> 113
          138 -> 211
          139 -> 65
          140 -> 212
          141 -> 116
          142 -> 51
          143 -> 186
          144 -> 23
          145 -> 140
          146 -> 165
          147 -> 243
          148 -> 15
          149 -> 227
          150 -> 35
          151 -> 4
          152 -> 98
          153 -> 22
          154 -> 14
          155 -> 137
          156 -> 250
          157 -> 142
          158 -> 128
          159 -> 135
          160 -> 56
          161 -> 44
          162 -> 170
          163 -> 214
          164 -> 133
          165 -> 176
          166 -> 67
          167 -> 27
          168 -> 93
          169 -> 244
          170 -> 248
          171 -> 68
          172 -> 126
          173 -> 199
          174 -> 224
          175 -> 242
          176 -> 152
          177 -> 71
          178 -> 25
          179 -> 121
          180 -> 171
          181 -> 219
          182 -> 75
          183 -> 215
          184 -> 249
          185 -> 179
          186 -> 145
          187 -> 228
          188 -> 156
          189 -> 232
          190 -> 188
          191 -> 95
          192 -> 158
          193 -> 231
          194 -> 12
          195 -> 233
          196 -> 207
          197 -> 37
          198 -> 198
          199 -> 39
          200 -> 38
          201 -> 245
          202 -> 177
          203 -> 223
          204 -> 161
          205 -> 127
          206 -> 74
          207 -> 111
          208 -> 202
          209 -> 31
          210 -> 18
          211 -> 88
          212 -> 79
          213 -> 42
          214 -> 57
          215 -> 80
          216 -> 160
          217 -> 118
          218 -> 28
          219 -> 52
          220 -> 5
          221 -> 154
          222 -> 163
          223 -> 110
          224 -> 247
          225 -> 192
          226 -> 66
          227 -> 162
          228 -> 194
          229 -> 168
          230 -> 205
          231 -> 141
          232 -> 83
          233 -> 19
          234 -> 146
          235 -> 254
          236 -> 108
          237 -> 144
          238 -> 20
          239 -> 173
          240 -> 50
          241 -> 182
          242 -> 125
          243 -> 218
          244 -> 174
          245 -> 184
          246 -> 46
          247 -> 159
          248 -> 43
          249 -> 29
          250 -> 99
          251 -> 246
          252 -> 82
          253 -> 104
          254 -> 92
          else -> 151
        }
        // The low byte of seed xor key seeds the even-position key, and the next byte seeds the
        // odd-position key.
        val mixed = seed xor key
        // The subtraction wraps into 0..255, so a low byte of 10 with a shift of 20 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. Each key is updated from the char it
        // just decoded, so every output char depends on all earlier ones at the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the key right by 3 within a byte, then XORs in the decoded char. Key 9
            // rotates to 33, and with char 65 becomes 96.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached per slot, so later calls for the same slot return it whatever seed
        // and key they pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
