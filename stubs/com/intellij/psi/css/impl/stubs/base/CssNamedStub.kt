// Stand-in for the IDE's CSS stubs: the stub of a named element, read from it.
package com.intellij.psi.css.impl.stubs.base

import com.intellij.psi.css.CssNamedElement

class CssNamedStub<T : CssNamedElement>(val psi: T) {
  val name: String
    get() = psi.name
}
