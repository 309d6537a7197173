/*
 * Holds the css/classes kind that class symbols and their queries share.
 */
package com.intellij.polySymbols.css

import com.intellij.polySymbols.PolySymbolQualifiedKind

object CssSymbolKinds {
  val CSS_CLASSES: PolySymbolQualifiedKind = PolySymbolQualifiedKind("css", "classes")
}
