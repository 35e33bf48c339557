/*
 * Declares a contract that supplies one non-null text and one text that may be null.
 */
package com.jetbrains.codeWithMe.config

interface TextProvider {
  val text: String
  val nullableText: String?
}
