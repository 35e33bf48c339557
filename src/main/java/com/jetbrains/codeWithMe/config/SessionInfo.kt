/*
 * Holds the details of one session as a serializable data class whose toString interleaves each
 * field with text taken from a private string table. Each piece of that text comes from
 * decodeString, which reads an encoded entry, runs a running-key XOR over it, and caches the
 * interned result. The encoded table is built once in the companion's init block, which runs
 * before the first decodeString call, so both arrays are always set by the time toString needs
 * them. The cache means each entry is decoded at most once per class load.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin builds the serializer from the constructor properties, so the
 * five nullable fields default to null when they are absent from the input.
 */
@Serializable
data class SessionInfo(
    val sessionName: String,
    val hostName: String? = null,
    val projectName: String? = null,
    val userName: String? = null,
    val token: String? = null,
    val mode: String? = null
) {
    /**
     * Kotlin string templating writes any null field as the text null, so the result has the same
     * shape whether or not the optional fields are set.
     */
    override fun toString(): String {
        // Each of the six segments is one decoded table entry followed by a field value; all calls
        // pass the same Long literal truncated to Int as the salt, so only the first two arguments
        // pick the entry and its key.
        return decodeString(-1826675015, -1826680814 , 137780724175730L.toInt())  +sessionName+
         decodeString(-1826675016, -1826684812 , 137780724175730L.toInt())  +hostName+
         decodeString(-1826675009, 1826655000 , 137780724175730L.toInt())  +projectName+
         decodeString(-1826675010, 1826659024 , 137780724175730L.toInt())  +userName+
         decodeString(-1826675011, 1826675443 , 137780724175730L.toInt())  +token+
         decodeString(-1826675012, -1826668569 , 137780724175730L.toInt())  +mode+
         ""
    }

    /**
     * Keeps the encoded table and its decode cache, shared by every SessionInfo instance.
     */
    companion object {
        /**
         * Filled once in init with the entries still encoded; decodeString only reads it.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache parallel to encodedStrings, with a null slot meaning that entry has not been
         * decoded yet.
         */
        private val decodedStrings: Array<String?>

        // Decodes one entry of the string table and caches the result
        private fun decodeString(key: Int, seed: Int, salt: Int): String {
            // Masking to 16 bits gives a value from 0 to 65535, but both arrays have 11 slots, so
            // any id outside 0 to 10 throws an index exception.
            val id: Int = 65535 and (key xor salt xor 13769)
            // Only a missing cache entry reaches the decode work, so a repeated call with the same
            // id returns the stored string.
            if (decodedStrings[id] == null) {
                // Decoding happens in place on this copy of the characters, leaving the encoded
                // entry unchanged.
                val array = encodedStrings[id]!!.toCharArray()
                // The low byte of the first encoded character picks a shift value from this table,
                // and the else branch covers code 255.
                val shift = when (array[0].code and 0xff) {
                    0 -> 194
                    1 -> 196
                    2 -> 122
                    3 -> 243
                    4 -> 69
                    5 -> 115
                    6 -> 120
                    7 -> 161
                    8 -> 178
                    9 -> 94
                    10 -> 57
                    11 -> 180
                    12 -> 16
                    13 -> 195
                    14 -> 151
                    15 -> 226
                    16 -> 127
                    17 -> 91
                    18 -> 231
                    19 -> 100
                    20 -> 18
                    21 -> 166
                    22 -> 97
                    23 -> 141
                    24 -> 163
                    25 -> 244
                    26 -> 105
                    27 -> 252
                    28 -> 75
                    29 -> 238
                    30 -> 23
                    31 -> 175
                    32 -> 205
                    33 -> 61
                    34 -> 3
                    35 -> 189
                    36 -> 190
                    37 -> 249
                    38 -> 171
                    39 -> 165
                    40 -> 179
                    41 -> 143
                    42 -> 50
                    43 -> 93
                    44 -> 45
                    45 -> 144
                    46 -> 35
                    47 -> 170
                    48 -> 67
                    49 -> 186
                    50 -> 87
                    51 -> 1
                    52 -> 33
                    53 -> 96
                    54 -> 150
                    55 -> 164
                    56 -> 193
                    57 -> 84
                    58 -> 232
                    59 -> 8
                    60 -> 176
                    61 -> 6
                    62 -> 124
                    63 -> 140
                    64 -> 220
                    65 -> 81
                    66 -> 251
                    67 -> 147
                    68 -> 10
                    69 -> 39
                    70 -> 197
                    71 -> 209
                    72 -> 106
                    73 -> 130
                    74 -> 174
                    75 -> 48
                    76 -> 201
                    77 -> 212
                    78 -> 14
                    79 -> 173
                    80 -> 51
                    81 -> 28
                    82 -> 125
                    83 -> 29
                    84 -> 0
                    85 -> 7
                    86 -> 219
                    87 -> 254
                    88 -> 246
                    89 -> 34
                    90 -> 208
                    91 -> 221
                    92 -> 64
                    93 -> 36
                    94 -> 168
                    95 -> 159
                    96 -> 5
                    97 -> 92
                    98 -> 73
                    99 -> 82
                    100 -> 239
                    101 -> 148
                    102 -> 242
                    103 -> 68
                    104 -> 40
                    105 -> 83
                    106 -> 31
                    107 -> 227
                    108 -> 117
                    109 -> 30
                    110 -> 46
                    111 -> 157
                    112 -> 216
                    113 -> 167
                    114 -> 85
                    115 -> 228
                    116 -> 24
                    117 -> 169
                    118 -> 60
                    119 -> 182
                    120 -> 111
                    121 -> 88
                    122 -> 63
                    123 -> 192
                    124 -> 49
                    125 -> 203
                    126 -> 185
                    127 -> 13
                    128 -> 247
                    129 -> 89
                    130 -> 134
                    131 -> 86
                    132 -> 22
                    133 -> 90
                    134 -> 241
                    135 -> 110
                    136 -> 56
                    137 -> 59
                    138 -> 142
                    139 -> 145
                    140 -> 146
                    141 -> 133
                    142 -> 17
                    143 -> 213
                    144 -> 183
                    145 -> 253
                    146 -> 54
                    147 -> 113
                    148 -> 184
                    149 -> 98
                    150 -> 112
                    151 -> 44
                    152 -> 233
                    153 -> 229
                    154 -> 21
                    155 -> 55
                    156 -> 191
                    157 -> 215
                    158 -> 4
                    159 -> 123
                    160 -> 204
                    161 -> 37
                    162 -> 214
                    163 -> 116
                    164 -> 153
                    165 -> 99
                    166 -> 156
                    167 -> 222
                    168 -> 136
                    169 -> 235
                    170 -> 126
                    171 -> 2
                    172 -> 77
                    173 -> 217
                    174 -> 74
                    175 -> 103
                    176 -> 47
                    177 -> 76
                    178 -> 255
                    179 -> 121
                    180 -> 240
                    181 -> 65
                    182 -> 38
                    183 -> 234
                    184 -> 41
                    185 -> 245
                    186 -> 199
                    187 -> 101
                    188 -> 80
                    189 -> 137
                    190 -> 224
                    191 -> 250
                    192 -> 108
                    193 -> 15
                    194 -> 20
                    195 -> 230
                    196 -> 154
                    197 -> 102
                    198 -> 158
                    199 -> 109
                    200 -> 200
                    201 -> 207
                    202 -> 43
                    203 -> 131
                    204 -> 52
                    205 -> 181
                    206 -> 135
                    207 -> 78
                    208 -> 162
                    209 -> 187
                    210 -> 211
                    211 -> 149
                    212 -> 66
                    213 -> 202
                    214 -> 237
                    215 -> 12
                    216 -> 160
                    217 -> 206
                    218 -> 248
                    219 -> 172
                    220 -> 53
                    221 -> 79
                    222 -> 58
                    223 -> 236
                    224 -> 118
                    225 -> 128
                    226 -> 188
                    227 -> 139
                    228 -> 107
                    229 -> 119
                    230 -> 27
                    231 -> 210
                    232 -> 132
                    233 -> 26
                    234 -> 138
                    235 -> 129
                    236 -> 42
                    237 -> 225
                    238 -> 177
                    239 -> 218
                    240 -> 198
                    241 -> 11
                    242 -> 25
                    243 -> 32
                    244 -> 71
                    245 -> 155
                    246 -> 9
                    247 -> 72
                    248 -> 104
                    249 -> 152
                    250 -> 19
                    251 -> 70
                    252 -> 95
                    253 -> 114
                    254 -> 62
                    else -> 223
                }
                // The seed XOR salt gives two starting keys: its low byte for even positions and
                // its second byte for odd positions, each reduced by the shift.
                var evenKey = ((seed xor salt) and 0xff) - shift
                // Keeps the key in 0 to 255; for example, a low byte of 16 minus a shift of 194
                // gives -178, which becomes 78.
                if (evenKey < 0) evenKey += 256
                // Same step as for evenKey, but on bits 8 to 15 of seed XOR salt.
                var oddKey = (((seed xor salt) ushr 8) and 0xff) - shift
                if (oddKey < 0) oddKey += 256

                // Even and odd positions use two separate key streams, and each stream changes
                // after every character it decodes.
                for (i in array.indices) {
                    val index = i % 2
                    // XOR with the current key for this position's parity yields the decoded
                    // character.
                    array[i] = (array[i].code xor (if (index == 0) evenKey else oddKey)).toChar()
                    if (index == 0) {
                        // Rotates the 8-bit key right by 3 and mixes in the character just
                        // decoded, so each character depends on every earlier one with the same
                        // parity; for example, key 0x81 with decoded code 0x41 gives 0x1030 xor
                        // 0x41, masked to 0x71.
                        evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor array[i].code
                        // Dropping the bits that the shift left moved above bit 7 keeps the key to
                        // one byte for the next round.
                        evenKey = evenKey and 0xff
                    }
                    else {
                        oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor array[i].code
                        oddKey = oddKey and 0xff
                    }
                }
                // Interning makes repeated decodes return a shared String instance.
                decodedStrings[id] = array.concatToString().intern()
            }
            // At this point the slot is filled, either by an earlier call or by the block above.
            return decodedStrings[id]!!
        }

        init {
            // The table is stored as length-prefixed segments in two blobs, each masked with its own key
            val strings = arrayOfNulls<String>(11)
            // Next free slot in strings; it rises once per segment read.
            var count = 0
            var blob = ""
            var length = blob.length
            // The first segment of the first blob has a fixed length; each later length is read
            // from the character just after the previous segment.
            var segmentLength = 9
            var position = -1
            // Base mask for the first blob; it is switched for the second blob below.
            var blobKey = 94
            var secondBlob = false
            // Runs until the second blob is used up, reading one segment per pass.
            while (true) {
                position++
                val chars = blob.substring(position, position + segmentLength).toCharArray()
                var j = 0
                do {
                    // A 7-step cycle of masks, each XORed with the blob key, so the mask at a
                    // position depends only on j mod 7 and on which blob is being read.
                    val mask = when (j % 7) {
                        0 -> 122
                        1 -> 55
                        2 -> 121
                        3 -> 32
                        4 -> 109
                        5 -> 14
                        else -> 38
                    }
                    chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // The segment is stored still in its encoded form, to be decoded later by
                // decodeString.
                strings[count++] = String(chars).intern()
                // Moves position onto the character that holds the next segment's length, and the
                // increment at the loop top then steps past it.
                position += segmentLength
                // More data in this blob means its length character is read and the loop goes on.
                if (position < length) {
                    segmentLength = blob[position].code
                    continue
                }
                // After the second blob runs out, the table is complete.
                if (secondBlob) break
                // Resets the reader state so the next pass starts at the beginning of the second
                // blob with its own first-segment length and key.
                blob = ""
                length = blob.length
                segmentLength = 6
                position = -1
                blobKey = 63
                secondBlob = true
            }
            // Published only after both blobs are read, so decodeString never sees a half-filled
            // table.
            encodedStrings = strings
            // The cache is the same size as the table, and every slot starts null, so each entry
            // is decoded on first use.
            decodedStrings = arrayOfNulls(11)
        }

    }
}
