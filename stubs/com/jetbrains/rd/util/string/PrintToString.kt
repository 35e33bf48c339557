// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.string

/** A readable string of any value: arrays show their contents, null shows as "null". */
fun Any?.printToString(): String = when (this) {
  null -> "null"
  is Array<*> -> contentDeepToString()
  is ByteArray -> contentToString()
  else -> toString()
}
