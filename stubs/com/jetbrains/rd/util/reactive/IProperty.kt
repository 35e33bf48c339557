// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.reactive

/** A property that can be set. */
interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(value: T) {
    this.value = value
  }
}
