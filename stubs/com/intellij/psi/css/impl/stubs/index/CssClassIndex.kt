// Stand-in for the IDE's CSS class and `&` selector indexes.
package com.intellij.psi.css.impl.stubs.index

import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.CssSelectorSuffix
import com.intellij.psi.stubs.StubIndexKey

object CssClassIndex {
  val KEY = StubIndexKey<String, CssSelectorSuffix> { (it as? CssClass)?.name }
}

object CssAmpersandSelectorIndex {
  const val VALUE = "&"

  val KEY = StubIndexKey<String, CssSelector> { element -> VALUE.takeIf { (element as? CssSelector)?.isAmpersandSelector == true } }
}
