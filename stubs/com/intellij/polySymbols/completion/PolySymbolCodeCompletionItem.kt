// Stand-in for the IDE's symbol framework: a completion item and the restart of completion that it asks for.
package com.intellij.polySymbols.completion

import com.intellij.polySymbols.PolySymbol

data class PolySymbolCodeCompletionItem(
  val name: String,
  val symbol: PolySymbol? = null,
  /** Completion is to run again once the typed prefix no longer starts with this. */
  val restartOnPrefix: String? = null,
  /** Completion is to run again on any change of the typed prefix. */
  val restartOnAnyPrefixChange: Boolean = false,
) {
  fun withSymbol(symbol: PolySymbol?): PolySymbolCodeCompletionItem = copy(symbol = symbol)

  fun withCompletionRestartedOnPrefixChange(prefix: String): PolySymbolCodeCompletionItem = copy(restartOnPrefix = prefix)

  fun withCompletionRestartedOnAnyPrefixChange(): PolySymbolCodeCompletionItem = copy(restartOnAnyPrefixChange = true)
}
