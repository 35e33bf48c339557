// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util

import com.intellij.openapi.application.Application

/** The one application of this process. */
val application: Application = Application()
