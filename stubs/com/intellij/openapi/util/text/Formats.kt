// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  /** A human-readable duration, largest unit first, e.g. "1 m 5 s" or "250 ms". */
  @JvmStatic
  fun formatDuration(duration: Duration): String {
    val parts = listOf(
      duration.toDaysPart() to "d",
      duration.toHoursPart().toLong() to "h",
      duration.toMinutesPart().toLong() to "m",
      duration.toSecondsPart().toLong() to "s",
      duration.toMillisPart().toLong() to "ms",
    ).filter { it.first != 0L }
    if (parts.isEmpty()) return "0 ms"
    return parts.joinToString(" ") { (amount, unit) -> "$amount $unit" }
  }
}
