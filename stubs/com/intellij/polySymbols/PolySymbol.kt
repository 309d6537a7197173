// Stand-in for the IDE's symbol framework: symbols and their names.
package com.intellij.polySymbols

import com.intellij.model.Pointer

interface PolySymbol {
  val qualifiedKind: PolySymbolQualifiedKind
  val name: String

  fun createPointer(): Pointer<out PolySymbol>
}

data class PolySymbolQualifiedKind(val namespace: String, val kind: String)

data class PolySymbolQualifiedName(val qualifiedKind: PolySymbolQualifiedKind, val name: String)
