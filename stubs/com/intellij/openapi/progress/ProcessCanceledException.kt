// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.progress

/** Thrown when the host cancels a running process. */
class ProcessCanceledException : RuntimeException()
