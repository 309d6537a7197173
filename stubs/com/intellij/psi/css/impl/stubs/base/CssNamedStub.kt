// Stand-in for the IDE's CSS stub of a named element.
package com.intellij.psi.css.impl.stubs.base

import com.intellij.psi.css.CssNamedElement

class CssNamedStub<T : CssNamedElement>(val psi: T) {
  val name: String
    get() = psi.name
}
