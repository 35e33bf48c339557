/*
 * Returns the generated kotlinx serializer for Bundle from one factory method.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object DescriptorSerializers {
  fun descriptorSerializer(): KSerializer<Bundle> {
    return Bundle.serializer()
  }
}
