// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.reactive

/** Stores a value and fires [change] only when the value changes. */
class Property<T>(initial: T) : IProperty<T> {
  private val lock = Any()
  private val signal = Signal<T>()
  private var stored: T = initial

  override val change: ISource<T>
    get() = signal

  override var value: T
    get() = synchronized(lock) { stored }
    set(newValue) {
      synchronized(lock) {
        if (stored == newValue) return
        stored = newValue
      }
      signal.fire(newValue)
    }
}
