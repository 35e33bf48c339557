// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.application

/** The modality a UI task may run in; this stand-in knows only "any". */
class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    private val ANY = ModalityState("any")

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}
