// Stand-in for the host IDE's rd platform glue: only the members this module calls.
package com.jetbrains.rd.platform.codeWithMe.comms.state

/** The states of a client connection. */
sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Faulted : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data object Declined : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}
