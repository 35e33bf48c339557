/*
 * Holds the registry's settings as keys that wrap their default values, so each accessor returns a
 * fresh key built from the matching constant.
 */
package com.intellij.platform.split.connection.config.registry.keys

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Settings of the client entry registry, each with its default.
 */
object ConnectionRegistryKeys {
  val DEFAULT_ENTRY_CHECK_INTERVAL: Duration = 1.minutes
  /**
   * 256 × 1024 × 1024 = 268,435,456 bytes, which is 256 MiB.
   */
  const val DEFAULT_MEMORY_THRESHOLD: Long = 256L * 1024 * 1024

  /**
   * The interval between two checks of the registry's entries.
   */
  fun entryCheckInterval(): Key<Duration> = Key(DEFAULT_ENTRY_CHECK_INTERVAL)

  /**
   * The number of queued bytes above which an entry is disposed.
   */
  fun memoryThreshold(): Key<Long> = Key(DEFAULT_MEMORY_THRESHOLD)

  /**
   * Wraps a single value; the accessors above always fill it with the default.
   */
  class Key<T>(val value: T)
}
