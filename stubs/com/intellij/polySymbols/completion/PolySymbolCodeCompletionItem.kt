// Stand-in for the IDE's symbol framework: a completion item.
package com.intellij.polySymbols.completion

import com.intellij.polySymbols.PolySymbol

/**
 * Holds only four fields; the IDE's completion item has more.
 */
data class PolySymbolCodeCompletionItem(
  val name: String,
  val symbol: PolySymbol? = null,
  val restartOnPrefix: String? = null,
  val restartOnAnyPrefixChange: Boolean = false,
) {
  fun withSymbol(symbol: PolySymbol?) = copy(symbol = symbol)

  fun withCompletionRestartedOnPrefixChange(prefix: String) = copy(restartOnPrefix = prefix)

  fun withCompletionRestartedOnAnyPrefixChange() = copy(restartOnAnyPrefixChange = true)
}
