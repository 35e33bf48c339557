/*
 * Serializes and deserializes ConnectionConfig with kotlinx.serialization through a hand-written
 * GeneratedSerializer. The descriptor defines 17 indexed elements, and it builds their names at
 * startup by calling decryptString, which reads from a table that unpackStrings fills.
 * childSerializers, serialize and deserialize all depend on that one index order. Writing passes
 * the open structure to ConnectionConfig.`write$Self`. Reading collects each element in either
 * sequential or index-driven mode, sets one bit per element read in seenMask, and passes that mask
 * to ConnectionConfig's constructor.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "DEPRECATION_ERROR")

package com.jetbrains.codeWithMe.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The object is initialized top to bottom, so both string arrays must be declared above
 * descriptor. Its run block calls decryptString, which indexes into them.
 */
@OptIn(InternalSerializationApi::class)
public object SerializerHolder : GeneratedSerializer<ConnectionConfig> {
  /**
   * Holds the still-masked entries that unpackStrings returns. decryptString reads a slot from
   * here the first time that slot is requested.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * This is the per-slot cache of decoded strings, with one slot per table entry. A null slot
   * means the string has not been decoded yet. The size of 21 must match the table built in
   * unpackStrings.
   */
  private val decryptedStrings: Array<String?> = arrayOfNulls(21)

  public override val descriptor: SerialDescriptor = run {
    // Long.toInt keeps only the low 32 bits. Every decryptString call in this block shares this
    // key, so a call gets the right slot only if its index and seed were paired with this exact
    // key.
    val key = 139974071124462L.toInt()
    // Passing `this` links the descriptor back to this serializer, and 17 is the element count.
    // The addElement calls below assign indices 0 to 16 in the order they appear.
    PluginGeneratedSerialDescriptor(decryptString(1086963510 + 13488, 1086963510 + 10530, key), this, 17).apply {
      // Indices 0, 1, 2, 5 and 6 are the only required elements. A complete read must set bits 1,
      // 2, 4, 32 and 64 in seenMask, which sum to 103.
      addElement(decryptString(1086963510 + 13483, -1086963510 - 163, key), isOptional = false)
      addElement(decryptString(1086963510 + 13482, -1086963510 - 5651, key), isOptional = false)
      addElement(decryptString(1086963510 + 13485, -1086963510 - 2970, key), isOptional = false)
      // Elements marked optional may be absent from the input. Their bits then stay clear in
      // seenMask.
      addElement(decryptString(1086963510 + 13484, 1086963510 - 9434, key), isOptional = true)
      addElement(decryptString(1086963510 + 13495, -1086963510 - 13293, key), isOptional = true)
      addElement(decryptString(1086963510 + 13494, 1086963510 - 10728, key), isOptional = false)
      addElement(decryptString(1086963510 + 13497, 1086963510 - 497, key), isOptional = false)
      addElement(decryptString(1086963510 + 13496, 1086963510 - 5909, key), isOptional = true)
      addElement(decryptString(1086963510 + 13491, 1086963510 + 14502, key), isOptional = true)
      addElement(decryptString(1086963510 + 13490, -1086963510 + 14086, key), isOptional = true)
      addElement(decryptString(1086963510 + 13493, 1086963510 - 1784, key), isOptional = true)
      addElement(decryptString(1086963510 + 13492, -1086963510 - 2132, key), isOptional = true)
      addElement(decryptString(1086963510 + 13503, 1086963510 + 7748, key), isOptional = true)
      addElement(decryptString(1086963510 + 13502, 1086963510 + 9520, key), isOptional = true)
      addElement(decryptString(1086963510 + 13505, 1086963510 - 9210, key), isOptional = true)
      addElement(decryptString(1086963510 + 13504, 1086963510 + 7045, key), isOptional = true)
      addElement(decryptString(1086963510 + 13499, 1086963510 + 4105, key), isOptional = true)
    }
  }

  /**
   * Position i must hold the serializer for descriptor element i, matching the serializer used for
   * index i in deserialize. Reordering one list without the others would decode values into the
   * wrong properties.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer(), String.serializer(), TransportKind.serializer(),
      String.serializer().nullable, String.serializer().nullable, ConnectionSettings.`$serializer`,
      ConnectionSettings.`$serializer`, Boolean.serializer(), ListSerializer(ConnectionSettings.`$serializer`).nullable, ConnectionSettings.`$serializer`.nullable,
      Bundle.`$serializer`.nullable, SetSerializer(Capability.serializer()).nullable,
      Boolean.serializer().nullable, String.serializer().nullable, MapSerializer(String.serializer(), String.serializer()).nullable, String.serializer().nullable,
      Boolean.serializer().nullable)

  /**
   * Copying descriptor into a local means the property is read once for the begin, write and end
   * calls.
   */
  public override fun serialize(encoder: Encoder, `value`: ConnectionConfig) {
    val descriptor = descriptor
    val output = encoder.beginStructure(descriptor)
    // ConnectionConfig.`write$Self` writes the individual elements. It must emit them under the
    // same indices this descriptor defines.
    ConnectionConfig.`write$Self`(value, output, descriptor)
    output.endStructure(descriptor)
  }

  /**
   * Each property starts as null, or false for the non-nullable flag. Whether it was actually read
   * is tracked only in seenMask, not in the value.
   */
  public override fun deserialize(decoder: Decoder): ConnectionConfig {
    val descriptor = descriptor
    // Bit i is set when element i is decoded. For example, reading index 4 does `or 16`, and
    // reading index 16 does `or 65536`.
    var seenMask = 0
    var firstString: String? = null
    var secondString: String? = null
    var transportKind: TransportKind? = null
    var thirdString: String? = null
    var fourthString: String? = null
    var firstSettings: ConnectionSettings? = null
    var secondSettings: ConnectionSettings? = null
    // This is the only non-nullable local besides the mask. Its false default is indistinguishable
    // from a decoded false unless bit 128 is checked.
    var firstFlag: Boolean = false
    var settingsList: List<ConnectionSettings>? = null
    var thirdSettings: ConnectionSettings? = null
    var bundle: Bundle? = null
    var capabilities: Set<Capability>? = null
    var secondFlag: Boolean? = null
    var fifthString: String? = null
    var stringMap: Map<String, String>? = null
    var sixthString: String? = null
    var thirdFlag: Boolean? = null
    val input = decoder.beginStructure(descriptor)
    var readingElements = true
    var index = 0
    // When the format reports that it decodes sequentially, all 17 elements are read in index
    // order without calling decodeElementIndex. In that case seenMask ends as 131071, with all 17
    // bits set.
    if (input.decodeSequentially()) {
      firstString = input.decodeStringElement(descriptor, index)
      seenMask = seenMask or 1
      index = 1
      secondString = input.decodeStringElement(descriptor, index)
      seenMask = seenMask or 2
      index = 2
      // The current local is passed as the previous value. The decoder can use it if the same
      // element shows up again.
      transportKind = input.decodeSerializableElement(descriptor, index, TransportKind.serializer(), transportKind)
      seenMask = seenMask or 4
      index = 3
      thirdString = input.decodeNullableSerializableElement(descriptor, index, String.serializer(), thirdString)
      seenMask = seenMask or 8
      index = 4
      fourthString = input.decodeNullableSerializableElement(descriptor, index, String.serializer(), fourthString)
      seenMask = seenMask or 16
      index = 5
      firstSettings = input.decodeSerializableElement(descriptor, index, ConnectionSettings.`$serializer`, firstSettings)
      seenMask = seenMask or 32
      index = 6
      secondSettings = input.decodeSerializableElement(descriptor, index, ConnectionSettings.`$serializer`, secondSettings)
      seenMask = seenMask or 64
      index = 7
      firstFlag = input.decodeBooleanElement(descriptor, index)
      seenMask = seenMask or 128
      index = 8
      settingsList = input.decodeNullableSerializableElement(descriptor, index,
          ListSerializer(ConnectionSettings.`$serializer`), settingsList)
      seenMask = seenMask or 256
      index = 9
      thirdSettings = input.decodeNullableSerializableElement(descriptor, index, ConnectionSettings.`$serializer`,
          thirdSettings)
      seenMask = seenMask or 512
      index = 10
      bundle = input.decodeNullableSerializableElement(descriptor, index, Bundle.`$serializer`, bundle)
      seenMask = seenMask or 1024
      index = 11
      capabilities =
          input.decodeNullableSerializableElement(descriptor, index,
          SetSerializer(Capability.serializer()), capabilities)
      seenMask = seenMask or 2048
      index = 12
      secondFlag = input.decodeNullableSerializableElement(descriptor, index, Boolean.serializer(), secondFlag)
      seenMask = seenMask or 4096
      index = 13
      fifthString = input.decodeNullableSerializableElement(descriptor, index, String.serializer(), fifthString)
      seenMask = seenMask or 8192
      index = 14
      stringMap =
          input.decodeNullableSerializableElement(descriptor, index,
          MapSerializer(String.serializer(), String.serializer()), stringMap)
      seenMask = seenMask or 16384
      index = 15
      sixthString = input.decodeNullableSerializableElement(descriptor, index, String.serializer(), sixthString)
      seenMask = seenMask or 32768
      index = 16
      thirdFlag = input.decodeNullableSerializableElement(descriptor, index, Boolean.serializer(), thirdFlag)
      // After this branch, every required bit, and every optional one, has been marked present.
      seenMask = seenMask or 65536
    }
    else {
      // The decoder supplies indices in whatever order the input holds them, until it returns
      // DECODE_DONE. Elements that never appear keep their defaults, and their bits stay clear.
      while (readingElements) {
        val elementIndex = input.decodeElementIndex(descriptor)
        when(elementIndex) {
          // Ending the loop here moves on to endStructure. Nothing below checks the mask, so any
          // check for missing required elements happens in the constructor.
          CompositeDecoder.DECODE_DONE -> {
            readingElements = false
          }

          0 -> {
            firstString = input.decodeStringElement(descriptor, elementIndex)
            seenMask = seenMask or 1
          }

          1 -> {
            secondString = input.decodeStringElement(descriptor, elementIndex)
            seenMask = seenMask or 2
          }

          2 ->           {
            transportKind = input.decodeSerializableElement(descriptor, elementIndex, TransportKind.serializer(), transportKind)
            seenMask = seenMask or 4
          }

          3 -> {
            // The literal 3 is identical to elementIndex inside this branch. Cases 3 to 16
            // hardcode their index, while cases 0 to 2 pass elementIndex.
            thirdString = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), thirdString)
            seenMask = seenMask or 8
          }

          4 -> {
            fourthString = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), fourthString)
            seenMask = seenMask or 16
          }

          5 -> {
            firstSettings = input.decodeSerializableElement(descriptor, 5, ConnectionSettings.`$serializer`, firstSettings)
            seenMask = seenMask or 32
          }

          6 -> {
            secondSettings = input.decodeSerializableElement(descriptor, 6, ConnectionSettings.`$serializer`, secondSettings)
            seenMask = seenMask or 64
          }

          7 -> {
            firstFlag = input.decodeBooleanElement(descriptor, 7)
            seenMask = seenMask or 128
          }

          8 -> {
            settingsList = input.decodeNullableSerializableElement(descriptor, 8,
                ListSerializer(ConnectionSettings.`$serializer`), settingsList)
            seenMask = seenMask or 256
          }

          9 -> {
            thirdSettings = input.decodeNullableSerializableElement(descriptor, 9, ConnectionSettings.`$serializer`, thirdSettings)
            seenMask = seenMask or 512
          }

          10 -> {
            bundle = input.decodeNullableSerializableElement(descriptor, 10, Bundle.`$serializer`, bundle)
            seenMask = seenMask or 1024
          }

          11 -> {
            capabilities =
                input.decodeNullableSerializableElement(descriptor, 11,
                SetSerializer(Capability.serializer()), capabilities)
            seenMask = seenMask or 2048
          }

          12 -> {
            secondFlag = input.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), secondFlag)
            seenMask = seenMask or 4096
          }

          13 -> {
            fifthString = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), fifthString)
            seenMask = seenMask or 8192
          }

          14 -> {
            stringMap =
                input.decodeNullableSerializableElement(descriptor, 14,
                MapSerializer(String.serializer(), String.serializer()), stringMap)
            seenMask = seenMask or 16384
          }

          15 -> {
            sixthString = input.decodeNullableSerializableElement(descriptor, 15, String.serializer(), sixthString)
            seenMask = seenMask or 32768
          }

          16 -> {
            thirdFlag = input.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), thirdFlag)
            seenMask = seenMask or 65536
          }

          else -> {
            // Any index outside 0 to 16 aborts the read. The structure is then not ended.
            throw UnknownFieldException(elementIndex)
          }
        }
      }
    }
    // The structure is closed before returning, which lets the decoder check the end of the
    // encoded object.
    input.endStructure(descriptor)
    // The arguments follow descriptor index order, led by seenMask so the constructor can see
    // which elements were present. The trailing null fills the last constructor parameter.
    return ConnectionConfig(seenMask, firstString, secondString, transportKind, thirdString, fourthString, firstSettings, secondSettings, firstFlag, settingsList, thirdSettings, bundle,
        capabilities, secondFlag, fifthString, stringMap, sixthString, thirdFlag, null)
  }

  // Unpacks two blobs of length-prefixed, XOR-masked chunks into the string table.
  private fun unpackStrings(): Array<String?> {
    // Every chunk taken from either blob goes into the next free slot here. The two blobs together
    // must not yield more than 21 chunks.
    val table = arrayOfNulls<String>(21)
    var count = 0
    var blob = ""
    // The first chunk's length and the mask both come from these starting values. Each later
    // chunk's length is read from the character that comes right after the previous chunk.
    var chunkLength = 7
    var mask = 62
    var offset = -1
    var lastBlob = false
    while (true) {
      // Incrementing offset moves past the length character that precedes each chunk. It also
      // turns the starting value of -1 into 0 for the first chunk of a blob.
      offset++
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      var pos = 0
      do {
        // The positional key repeats every 7 characters, so position 8 uses the same value as
        // position 1.
        val posKey = when (pos % 7) {
          0 -> 97
          1 -> 125
          2 -> 11
          3 -> 119
          4 -> 3
          5 -> 96
          else -> 61
        }
        // Every character is XORed with the blob's mask combined with its positional key. Applying
        // the same XOR a second time restores the input.
        chars[pos] = (chars[pos].code xor (mask xor posKey)).toChar()
        pos++
      } while (pos < chars.size)
      // Interning means equal decoded chunks share a single String instance.
      table[count++] = String(chars).intern()
      // offset now sits just past the chunk. If it is still inside the blob, that character's code
      // becomes the next chunk length. The following loop pass then steps over it.
      offset += chunkLength
      if (offset < blob.length) {
        chunkLength = blob[offset].code
        continue
      }
      // Stops only after the second blob runs out. A first-blob run-out falls through to the
      // switch below.
      if (lastBlob) {
        break
      }
      // Switches to the second blob's starting length and mask and resets offset to -1. The loop
      // then continues filling the same table from the next free slot.
      blob = ""
      chunkLength = 10
      mask = 96
      offset = -1
      lastBlob = true
    }
    return table
  }

  // Decrypts the table entry picked by index and key, caching the result.
  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // Combining index and key with XOR, then masking to 16 bits, produces the table slot. The
    // caller's index and key must work out to a slot from 0 to 20, or the array lookup throws.
    val slot = (index xor key xor 0x720b) and 0xffff
    // Each slot is decoded at most once. Later calls return the cached string without decoding
    // again.
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first character picks the shift from a fixed 256-way table.
      // Every byte value has its own entry, with 255 handled by else.
      val shift = when (chars[0].code and 0xff) {
        0 -> 139
        1 -> 106
        2 -> 244
        3 -> 224
        4 -> 38
        5 -> 69
        6 -> 212
        7 -> 14
        8 -> 64
        9 -> 254
        10 -> 111
        11 -> 11
        12 -> 136
        13 -> 98
        14 -> 156
        15 -> 205
        16 -> 199
        17 -> 216
        18 -> 131
        19 -> 226
        20 -> 181
        21 -> 157
        22 -> 19
        23 -> 28
        24 -> 79
        25 -> 80
        26 -> 103
        27 -> 21
        28 -> 177
        29 -> 107
        30 -> 176
        31 -> 66
        32 -> 165
        33 -> 164
        34 -> 100
        35 -> 227
        36 -> 96
        37 -> 62
        38 -> 78
        39 -> 248
        40 -> 246
        41 -> 58
        42 -> 54
        43 -> 13
        44 -> 49
        45 -> 20
        46 -> 203
        47 -> 105
        48 -> 215
        49 -> 24
        50 -> 86
        51 -> 44
        52 -> 161
        53 -> 150
        54 -> 122
        55 -> 55
        56 -> 151
        57 -> 99
        58 -> 82
        59 -> 2
        60 -> 232
        61 -> 45
        62 -> 149
        63 -> 57
        64 -> 231
        65 -> 160
        66 -> 47
        67 -> 40
        68 -> 117
        69 -> 121
        70 -> 93
        71 -> 51
        72 -> 220
        73 -> 124
        74 -> 229
        75 -> 26
        76 -> 3
        77 -> 253
        78 -> 168
        79 -> 242
        80 -> 171
        81 -> 201
        82 -> 190
        83 -> 74
        84 -> 127
        85 -> 235
        86 -> 142
        87 -> 192
        88 -> 42
        89 -> 71
        90 -> 159
        91 -> 137
        92 -> 129
        93 -> 195
        94 -> 1
        95 -> 193
        96 -> 59
        97 -> 184
        98 -> 115
        99 -> 234
        100 -> 191
        101 -> 210
        102 -> 166
        103 -> 148
        104 -> 12
        105 -> 170
        106 -> 70
        107 -> 187
        108 -> 143
        109 -> 95
        110 -> 141
        111 -> 236
        112 -> 39
        113 -> 182
        114 -> 237
        115 -> 119
        116 -> 29
        117 -> 208
        118 -> 32
        119 -> 108
        120 -> 238
        121 -> 36
        122 -> 15
        123 -> 46
        124 -> 173
        125 -> 5
        126 -> 68
        127 -> 4
        128 -> 194
        129 -> 211
        130 -> 213
        131 -> 228
        132 -> 179
        133 -> 30
        134 -> 48
        135 -> 101
        136 -> 31
        137 -> 209
        138 -> 81
        139 -> 198
        140 -> 72
        141 -> 9
        142 -> 125
        143 -> 163
        144 -> 87
        145 -> 239
        146 -> 207
        147 -> 91
        148 -> 10
        149 -> 174
        150 -> 225
        151 -> 88
        152 -> 221
        153 -> 135
        154 -> 120
        155 -> 67
        156 -> 189
        157 -> 90
        158 -> 60
        159 -> 77
        160 -> 206
        161 -> 134
        162 -> 204
        163 -> 183
        164 -> 112
        165 -> 130
        166 -> 43
        167 -> 247
        168 -> 178
        169 -> 8
        170 -> 222
        171 -> 197
        172 -> 94
        173 -> 132
        174 -> 196
        175 -> 169
        176 -> 73
        177 -> 186
        178 -> 97
        179 -> 18
        180 -> 188
        181 -> 17
        182 -> 0
        183 -> 223
        184 -> 202
        185 -> 138
        186 -> 153
        187 -> 240
        188 -> 251
        189 -> 219
        190 -> 85
        191 -> 7
        192 -> 102
        193 -> 255
        194 -> 214
        195 -> 230
        196 -> 185
        197 -> 116
        198 -> 104
        199 -> 63
        200 -> 52
        201 -> 180
        202 -> 41
        203 -> 200
        204 -> 245
        205 -> 140
        206 -> 126
        207 -> 147
        208 -> 243
        209 -> 144
        210 -> 22
        211 -> 158
        212 -> 84
        213 -> 250
        214 -> 128
        215 -> 61
        216 -> 233
        217 -> 114
        218 -> 109
        219 -> 37
        220 -> 152
        221 -> 65
        222 -> 50
        223 -> 25
        224 -> 155
        225 -> 252
        226 -> 167
        227 -> 154
        228 -> 113
        229 -> 172
        230 -> 33
        231 -> 118
        232 -> 249
        233 -> 83
        234 -> 34
        235 -> 23
        236 -> 89
        237 -> 241
        238 -> 92
        239 -> 133
        240 -> 146
        241 -> 218
        242 -> 27
        243 -> 110
        244 -> 16
        245 -> 6
        246 -> 162
        247 -> 175
        248 -> 123
        249 -> 145
        250 -> 217
        251 -> 75
        252 -> 35
        253 -> 76
        254 -> 56
        else -> 53
      }
      // The even-position key starts from the low byte of seed XOR key, and the odd-position key
      // starts from the second byte. The shift is subtracted from both.
      val mixed = seed xor key
      // Adding 256 when the difference goes negative keeps the result in 0 to 255. For example, a
      // low byte of 10 with a shift of 20 gives -10, which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // This works like the even key above, but uses bits 8 to 15 of the mixed value.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each follow their own rolling key, so the two chains evolve
      // independently.
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // chars[pos] already holds the decoded character at this point. The key is rotated right
          // by 3 within 8 bits and then XORed with that decoded character. For example, a key of 1
          // rotates to 32 before the XOR, and the result feeds the next even position.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        } else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Caching the interned result makes repeated lookups of a slot return the same instance.
      decryptedStrings[slot] = String(chars).intern()
    }
    // The slot was filled either earlier or just above, so this non-null assertion holds unless
    // decoding threw first.
    return decryptedStrings[slot]!!
  }

}
