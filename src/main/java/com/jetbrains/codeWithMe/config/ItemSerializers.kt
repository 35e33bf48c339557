/*
 * Returns the generated kotlinx serializer for ClientManifest from one factory method.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object ItemSerializers {
  fun itemSerializer(): KSerializer<ClientManifest> {
    return ClientManifest.serializer()
  }
}
