/*
 * Returns the generated kotlinx serializer for ReplyInfo from one factory method.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object ReplySerializers {
  fun replySerializer(): KSerializer<ReplyInfo> {
    return ReplyInfo.serializer()
  }
}
