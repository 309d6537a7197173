package com.intellij.polySymbols.css

import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedKind
import javax.swing.Icon

/**
 * A CSS symbol of one kind, shown with its icon.
 */
abstract class StandardCssSymbol(
  override val qualifiedKind: PolySymbolQualifiedKind,
  val icon: Icon?,
) : PolySymbol
