/*
 * A class-name symbol keeps every class selector that produced the name, and its pointer rebuilds
 * it from smart pointers to those selectors.
 */
package com.intellij.polySymbols.css

import com.intellij.icons.AllIcons
import com.intellij.model.Pointer
import com.intellij.polySymbols.css.CssSymbolKinds.CSS_CLASSES
import com.intellij.psi.createSmartPointer
import com.intellij.psi.css.CssClass

/**
 * A CSS class name, with the class selectors it was made from.
 */
class CssClassSymbol(
  override val name: String,
  val classes: List<CssClass>,
) : StandardCssSymbol(CSS_CLASSES, AllIcons.Xml.Css_class) {

  override fun createPointer(): Pointer<CssClassSymbol> {
    val classPtrs = classes.map { it.createSmartPointer() }
    return Pointer {
      // If any one selector no longer resolves, the whole pointer gives null rather than a symbol
      // with fewer selectors.
      CssClassSymbol(name, classPtrs.map { it.dereference() ?: return@Pointer null })
    }
  }
}
