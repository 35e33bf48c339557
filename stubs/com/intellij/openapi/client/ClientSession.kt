// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

/** The session of one client. */
class ClientSession(val clientId: ClientId)
