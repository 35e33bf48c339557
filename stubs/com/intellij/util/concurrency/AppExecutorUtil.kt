// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutorService: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationPool").apply { isDaemon = true }
  }

  /** The application's shared pool of daemon threads. */
  @JvmStatic
  fun getAppExecutorService(): ExecutorService = appExecutorService
}
