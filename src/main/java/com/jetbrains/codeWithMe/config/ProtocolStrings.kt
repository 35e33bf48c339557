/*
 * Builds four interned strings once, when the object is first initialized, and exposes them as JVM
 * fields. The init block walks two tables of chunks in turn, reverses the per-character mask on
 * each chunk, and stores the results in order. maskAt supplies each character's mask from a seed
 * and a position.
 */
package com.jetbrains.codeWithMe.config

object ProtocolStrings {
  @JvmField
  val firstString: String
  @JvmField
  val secondString: String
  @JvmField
  val thirdString: String
  @JvmField
  val fourthString: String
  init {
    // Two tables of length-prefixed chunks; each chunk is XOR-masked with its table's seed
    val result = arrayOfNulls<String>(4)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 6
    var currentIndex = -1
    var seed = 35
    var secondTable = false
    while (true) {
      // Skips the length character; starting at -1 makes the first chunk begin at index 0, and its
      // length comes from chunkLength.
      currentIndex++
      val chunk = data.substring(currentIndex, currentIndex + chunkLength)
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor maskAt(seed, index)).toChar()
        index++
      } while (index < chars.size)
      // Interning makes equal values share one instance.
      val value = String(chars).intern()
      result[count++] = value
      currentIndex += chunkLength
      if (currentIndex < dataLength) {
        // The character that follows a chunk gives the next chunk's length.
        chunkLength = data[currentIndex].code
        continue
      }
      // The loop ends after the second table, so the two tables together must fill exactly the
      // four result slots.
      if (secondTable) break
      data = ""
      dataLength = data.length
      chunkLength = 11
      currentIndex = -1
      seed = 122
      secondTable = true
    }
    firstString = result[0]!!
    secondString = result[1]!!
    thirdString = result[2]!!
    fourthString = result[3]!!
  }
  /**
   * The mask repeats every seven positions: the seed XORed with one of seven constants, so index 8
   * uses the same constant as index 1.
   */
  private fun maskAt(seed: Int, index:Int): Int {
    when (index % 7) {
      0 -> return seed xor 105
      1 -> return seed xor 103
      2 -> return seed xor 77
      3 -> return seed xor 63
      4 -> return seed xor 94
      5 -> return seed xor 36
      else -> return seed xor 81
    }
  }
}
