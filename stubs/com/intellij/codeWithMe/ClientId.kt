// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.codeWithMe

/** Identifies the client on whose behalf code runs. */
data class ClientId(val value: String) {
  companion object {
    private val localId = ClientId("local")
    private val explicitId = ThreadLocal<ClientId?>()

    /** The id set by [withExplicitClientId] on this thread, or the local id when none is set. */
    val current: ClientId
      get() = explicitId.get() ?: localId

    /** Runs [action] with [id] as this thread's current id, then restores the previous one. */
    fun <T> withExplicitClientId(id: ClientId?, action: () -> T): T {
      val previous = explicitId.get()
      explicitId.set(id)
      try {
        return action()
      }
      finally {
        explicitId.set(previous)
      }
    }
  }
}
