/*
 * Holds one connection Endpoint value, enforces which changes between its states are allowed, and
 * notifies subscribers through a Signal. Every write goes through updateValue, which compares the
 * stored value with the new one under a reentrant lock, throws on forbidden changes and reports
 * whether it stored anything. Callers fire changeSignal only after the lock is released. advise
 * hands a subscriber the current value and subscribes it while holding the same lock. The
 * companion holds status checks plus a lazily filled string table that supplies the error
 * messages.
 */
package com.intellij.platform.split.connection.framing

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.Flow

/**
 * A property holding the current [Endpoint].
 *
 * Setting [EmptyValue] fails. Any other value is stored only while the current one is
 * [EmptyValue] or [DisconnectedState]; the change is fired after the lock is released.
 */
class ObservableProperty : IProperty<Endpoint>, IPropertyViewWithFlow<Endpoint> {
  /**
   * Starts as EmptyValue and is written only by updateValue under the lock and by reset.
   */
  private var storedValue: Endpoint = EmptyValue

  override var value: Endpoint
    get() = storedValue
    set(value) {
      // updateValue may throw for a forbidden change. A false result, meaning the same value or an
      // ignored change, fires nothing. Unlike setIfChanged, this path does not check isNotFinished
      // first.
      if (!updateValue(value)) return
      // Fired after updateValue has released the lock, so handlers run without it held.
      changeSignal.fire(value)
    }

  override fun set(value: Endpoint) {
    this.value = value
  }

  fun setIfChanged(newValue: Endpoint): Boolean {
    var changed = false
    // isNotFinished and updateValue run under one lock hold, and ReentrantLock lets updateValue
    // take it again, so no other writer can store a value between the check and the write.
    lock.withLock {
      // Once the value is ActiveValue, ClosedState or FailedValue, the call returns false without
      // trying. Example: with DisconnectedState stored, newValue ClosedState is stored and fired,
      // and the call returns true.
      if (isNotFinished(this)) {
        changed = updateValue(newValue)
      }
    }

    if (changed) {
      changeSignal.fire(newValue)
      return true
    }

    return false
  }

  fun setAndRun(newValue: Endpoint, block: () -> Unit) {
    // block runs on the caller's thread after the change has been fired, and only when a value was
    // stored.
    if (setIfChanged(newValue)) {
      block()
    }
  }

  private fun updateValue(newValue: Endpoint): Boolean {
    // Only the low 32 bits of the long are kept, and the same salt is passed to every decode call
    // below.
    val salt = 47044973695566L.toInt()
    lock.withLock {
      val currentValue = storedValue
      // Equal values are never an error, so repeating the current value is a silent no-op.
      if (currentValue == newValue) return false // no change
      if (newValue == EmptyValue) {
        // Setting EmptyValue from any other value throws. The message is built from two table
        // strings around the current value.
        error("${decode(2098037490 + 3370, -2098037490 - 18403, salt)}$currentValue${decode(2098037490 + 3369, 2098037490 + 14034, salt)}")
      }

      // From FailedValue, only ClosedState or FailedValue is accepted, as a no-op. From
      // ActiveValue, ActiveValue and ClosedState are accepted but not stored. From ClosedState,
      // only ClosedState is accepted. Every other target from these three throws
      // IllegalStateException naming both values.
      when (currentValue) {
        is FailedValue -> {
          when (newValue) {
            is EmptyValue -> {
              error(decode(2098037490 + 3363, -2098037490 - 11786, salt))
            }
            is ActiveValue, is DisconnectedState -> {
              error("${decode(2098037490 + 3365, 2098037490 + 10793, salt)}$currentValue${decode(2098037490 + 3364, 2098037490 + 27870, salt)}$newValue")
            }
            is ClosedState, is FailedValue -> return false // no change
          }
        }
        is ActiveValue -> {
          when (newValue) {
            is EmptyValue -> {
              error(decode(2098037490 + 3368, 2098037490 + 16880, salt))
            }
            is ActiveValue, is ClosedState -> {
              return false // no change
            }
            is FailedValue -> {
              error("${decode(2098037490 + 3367, 2098037490 + 13923, salt)}$currentValue${decode(2098037490 + 3366, -2098037490 - 9584, salt)}$newValue")
            }
            is DisconnectedState -> {
              error("${decode(2098037490 + 3365, 2098037490 + 10793, salt)}$currentValue${decode(2098037490 + 3364, 2098037490 + 27870, salt)}$newValue")
            }
          }
        }
        is ClosedState -> {
          when (newValue) {
            is EmptyValue -> {
              error(decode(2098037490 + 3363, -2098037490 - 11786, salt))
            }
            is ActiveValue, is FailedValue, is DisconnectedState -> {
              error("${decode(2098037490 + 3365, 2098037490 + 10793, salt)}$currentValue${decode(2098037490 + 3364, 2098037490 + 27870, salt)}$newValue")
            }
            is ClosedState -> {
              return false // no change
            }
          }
        }
        else -> {}
      }

      // Reached for any current value other than FailedValue, ActiveValue or ClosedState, which
      // includes EmptyValue and DisconnectedState.
      storedValue = newValue
      return true
    }
  }

  /**
   * Subscribers added here see only later changes, while advise also delivers the current value.
   */
  override val change: ISource<Endpoint>
    get() = changeSignal

  private val changeSignal = Signal<Endpoint>()

  override fun advise(lifetime: Lifetime, handler: (Endpoint) -> Unit) {
    // A dead lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) return
    // Holding the lock keeps updateValue from storing a new value between the handler's first call
    // and its subscription.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override fun asFlow(): Flow<Endpoint> = ConnectionUtils(this)

  private val lock = ReentrantLock()

  fun reset() {
    lock.withLock {
      // Bypasses updateValue, so it is the only way back to EmptyValue, even from ClosedState or
      // FailedValue, and it fires no change.
      storedValue = EmptyValue
    }
  }

  companion object {
    /**
     * True while [property] is not yet connected or still connected.
     */
    fun isNotFinished(property: ObservableProperty): Boolean {
      val value = property.value
      // Reads the stored value without taking the lock itself. setIfChanged calls it with the lock
      // already held.
      return value == EmptyValue || value == DisconnectedState
    }

    /**
     * True while [property] holds the established connection.
     */
    fun isConnected(property: ObservableProperty): Boolean = property.value == DisconnectedState

    /**
     * Packed source strings, indexed by the slot that decode computes and filled once in init.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache of decoded results, one slot per table entry, filled lazily by decode.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(13)
      // The second unpack continues at the slot index returned by the first, so both packed
      // literals share one 13-slot array.
      val count = unpack("", 25, strings, 0)
      unpack("", 22, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(13)
    }

    // Splits a packed literal into length-prefixed chunks and stores each one decoded.
    private fun unpack(packed: String, key: Int, target: Array<String?>, start: Int): Int {
      // The first chunk is 8 characters long. After each chunk, the character that follows gives
      // the length of the next one and is skipped by the increment at the top of the loop. Returns
      // the index after the last slot written.
      var count = start
      var chunkLength = 8
      var offset = -1
      while (true) {
        offset++
        target[count++] = decodeChunk(packed.substring(offset, offset + chunkLength), key)
        offset += chunkLength
        if (offset >= packed.length) return count
        chunkLength = packed[offset].code
      }
    }

    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // The mask cycles through seven values by position, and each is XORed with key before use,
        // so index 7 reuses the mask of index 0.
        val mask = when (index % 7) {
          0 -> 34
          1 -> 11
          2 -> 124
          3 -> 94
          4 -> 101
          5 -> 107
          else -> 39
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      // Interned so that equal decoded strings share one instance.
      return String(chars).intern()
    }

    // Returns the table string selected by key and salt, decoding it on first use.
    private fun decode(key: Int, seed: Int, salt: Int): String {
      // key, salt and a fixed constant are XORed and cut to the low 16 bits to pick the table
      // slot. Callers pass key as a base plus an offset.
      val index = (key xor salt xor 0xffff8251.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded character, reduced to a byte, chooses a shift through substitution.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even positions start from the low byte of seed xor salt, and odd positions from the next
        // byte. Each is reduced by shift and wrapped into 0..255. Example: a low byte of 5 with a
        // shift of 10 gives -5, which becomes 251.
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
            // After each character, the key is rotated right by 3 within a byte and XORed with the
            // character just decoded, so each output depends on the earlier ones of the same
            // parity. Example: key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for the same slot return this cached string without decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Fixed byte mapping used for the shift: inputs 0 to 254 use the table, and anything else
     * yields 204.
     */
    private fun substitution(index: Int): Int = when (index) {
      0 -> 212
      1 -> 91
      2 -> 126
      3 -> 66
      4 -> 42
      5 -> 55
      6 -> 240
      7 -> 249
      8 -> 181
      9 -> 197
      10 -> 248
      11 -> 210
      12 -> 15
      13 -> 211
      14 -> 86
      15 -> 33
      16 -> 183
      17 -> 180
      18 -> 116
      19 -> 230
      20 -> 161
      21 -> 14
      22 -> 141
      23 -> 244
      24 -> 142
      25 -> 58
      26 -> 64
      27 -> 160
      28 -> 13
      29 -> 192
      30 -> 28
      31 -> 245
      32 -> 243
      33 -> 163
      34 -> 129
      35 -> 205
      36 -> 109
      37 -> 147
      38 -> 99
      39 -> 222
      40 -> 21
      41 -> 105
      42 -> 213
      43 -> 191
      44 -> 144
      45 -> 130
      46 -> 63
      47 -> 73
      48 -> 92
      49 -> 172
      50 -> 239
      51 -> 143
      52 -> 6
      53 -> 200
      54 -> 201
      55 -> 159
      56 -> 102
      57 -> 137
      58 -> 56
      59 -> 52
      60 -> 62
      61 -> 17
      62 -> 218
      63 -> 108
      64 -> 158
      65 -> 40
      66 -> 72
      67 -> 18
      68 -> 113
      69 -> 216
      70 -> 96
      71 -> 199
      72 -> 70
      73 -> 47
      74 -> 89
      75 -> 7
      76 -> 136
      77 -> 123
      78 -> 122
      79 -> 85
      80 -> 169
      81 -> 253
      82 -> 238
      83 -> 32
      84 -> 196
      85 -> 207
      86 -> 225
      87 -> 23
      88 -> 71
      89 -> 202
      90 -> 140
      91 -> 54
      92 -> 170
      93 -> 228
      94 -> 97
      95 -> 131
      96 -> 82
      97 -> 223
      98 -> 59
      99 -> 195
      100 -> 150
      101 -> 38
      102 -> 233
      103 -> 90
      104 -> 220
      105 -> 247
      106 -> 149
      107 -> 121
      108 -> 74
      109 -> 217
      110 -> 98
      111 -> 104
      112 -> 48
      113 -> 107
      114 -> 139
      115 -> 111
      116 -> 77
      117 -> 198
      118 -> 165
      119 -> 153
      120 -> 171
      121 -> 188
      122 -> 252
      123 -> 84
      124 -> 229
      125 -> 41
      126 -> 0
      127 -> 29
      128 -> 75
      129 -> 26
      130 -> 206
      131 -> 4
      132 -> 237
      133 -> 128
      134 -> 185
      135 -> 45
      136 -> 95
      137 -> 178
      138 -> 167
      139 -> 154
      140 -> 94
      141 -> 43
      142 -> 44
      143 -> 174
      144 -> 214
      145 -> 78
      146 -> 236
      147 -> 25
      148 -> 88
      149 -> 3
      150 -> 133
      151 -> 226
      152 -> 10
      153 -> 219
      154 -> 20
      155 -> 117
      156 -> 250
      157 -> 60
      158 -> 189
      159 -> 187
      160 -> 93
      161 -> 118
      162 -> 112
      163 -> 227
      164 -> 203
      165 -> 215
      166 -> 162
      167 -> 46
      168 -> 235
      169 -> 8
      170 -> 232
      171 -> 241
      172 -> 36
      173 -> 208
      174 -> 22
      175 -> 234
      176 -> 49
      177 -> 80
      178 -> 146
      179 -> 145
      180 -> 168
      181 -> 110
      182 -> 209
      183 -> 37
      184 -> 151
      185 -> 125
      186 -> 68
      187 -> 34
      188 -> 155
      189 -> 30
      190 -> 103
      191 -> 157
      192 -> 106
      193 -> 254
      194 -> 12
      195 -> 224
      196 -> 5
      197 -> 9
      198 -> 194
      199 -> 81
      200 -> 53
      201 -> 156
      202 -> 152
      203 -> 50
      204 -> 177
      205 -> 35
      206 -> 193
      207 -> 31
      208 -> 69
      209 -> 61
      210 -> 179
      211 -> 79
      212 -> 114
      213 -> 119
      214 -> 101
      215 -> 186
      216 -> 134
      217 -> 132
      218 -> 242
      219 -> 255
      220 -> 148
      221 -> 76
      222 -> 221
      223 -> 27
      224 -> 135
      225 -> 11
      226 -> 231
      227 -> 190
      228 -> 120
      229 -> 251
      230 -> 127
      231 -> 1
      232 -> 16
      233 -> 166
      234 -> 100
      235 -> 67
      236 -> 182
      237 -> 184
      238 -> 175
      239 -> 51
      240 -> 115
      241 -> 87
      242 -> 164
      243 -> 19
      244 -> 39
      245 -> 138
      246 -> 173
      247 -> 57
      248 -> 65
      249 -> 2
      250 -> 176
      251 -> 124
      252 -> 83
      253 -> 24
      254 -> 246
      else -> 204
    }
  }
}
