// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.lifetime

/** A lifetime that its owner can end with [terminate]. */
class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime
    get() = this

  fun terminate() {
    terminateLifetime()
  }
}
