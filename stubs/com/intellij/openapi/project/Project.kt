// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.project

/** A project open in the host; the host hands it in. */
interface Project
