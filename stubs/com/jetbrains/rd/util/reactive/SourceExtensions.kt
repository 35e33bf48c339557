// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime

/** Like [ISource.advise], also passing the previous value: [Maybe.None] the first time, then [Maybe.Just]. */
fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) { current ->
    handler(previous, current)
    previous = Maybe.Just(current)
  }
}

/** Like [ISource.advise], skipping null values. */
fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) {
  advise(lifetime) { if (it != null) handler(it) }
}

/** Sets [target] to [transform] of each value delivered (for a property: the current one, then each change). */
fun <S, T> ISource<S>.flowInto(lifetime: Lifetime, target: IProperty<T>, transform: (S) -> T) {
  advise(lifetime) { target.set(transform(it)) }
}
