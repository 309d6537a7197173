// Stand-in for the IDE's CSS stubs, read from the PSI they stand for.
@file:Suppress("UNCHECKED_CAST")

package com.intellij.psi.css.impl.stubs

import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.CssSimpleSelector
import com.intellij.psi.css.impl.stubs.base.CssNamedStub

/**
 * Read from the PSI on each call, unlike IntelliJ's stored stub trees.
 */
class CssRulesetStub(val psi: CssRuleset) {
  fun <T> getSelectorStubs(): List<T> = psi.selectors.map { CssSelectorStub(it) as T }
}

class CssSelectorStub(val psi: CssSelector) {
  val isAmpersandSelector get() = psi.isAmpersandSelector

  fun <T> getSimpleSelectorStubs(): List<T> = psi.simpleSelectors.map { CssSimpleSelectorStub(it) as T }
}

class CssSimpleSelectorStub(val psi: CssSimpleSelector) {
  fun <T> getSelectorSuffixStubs(): List<T> = psi.selectorSuffixes.map { CssNamedStub(it) as T }
}
