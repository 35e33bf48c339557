// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  /** The session of the client whose id is current on this thread. */
  @JvmStatic
  fun getCurrentSession(application: Application): ClientSession = ClientSession(ClientId.current)
}
