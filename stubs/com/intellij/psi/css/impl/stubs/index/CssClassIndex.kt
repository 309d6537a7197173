// Stand-in for the IDE's CSS stub indexes: class selectors by name, and `&` selectors under one value.
package com.intellij.psi.css.impl.stubs.index

import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.CssSelectorSuffix
import com.intellij.psi.stubs.StubIndexKey

object CssClassIndex {
  val KEY: StubIndexKey<String, CssSelectorSuffix> = StubIndexKey { (it as? CssClass)?.name }
}

object CssAmpersandSelectorIndex {
  const val VALUE: String = "&"

  val KEY: StubIndexKey<String, CssSelector> = StubIndexKey { element ->
    VALUE.takeIf { (element as? CssSelector)?.isAmpersandSelector == true }
  }
}
