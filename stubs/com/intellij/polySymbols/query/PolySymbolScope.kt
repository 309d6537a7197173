// Stand-in for the IDE's symbol framework: a scope and its queries.
package com.intellij.polySymbols.query

import com.intellij.model.Pointer
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem

/**
 * Queries lack empty-list defaults here, unlike the IDE's scope.
 */
interface PolySymbolScope {
  fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams, stack: PolySymbolQueryStack): List<PolySymbolCodeCompletionItem>

  fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams, stack: PolySymbolQueryStack): List<PolySymbol>

  fun getSymbols(qualifiedKind: PolySymbolQualifiedKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol>

  fun getModificationCount(): Long

  fun createPointer(): Pointer<out PolySymbolScope>
}

/**
 * These params carry no data here; the IDE's hold a query executor.
 */
class PolySymbolCodeCompletionQueryParams

class PolySymbolNameMatchQueryParams

class PolySymbolListSymbolsQueryParams

class PolySymbolQueryStack
