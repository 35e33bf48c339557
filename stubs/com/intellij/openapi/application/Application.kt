// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus

/** The running host application. */
class Application {
  val messageBus: MessageBus = MessageBus()
}
