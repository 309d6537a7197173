// Stand-in for the IDE's symbol framework: a scope with cached symbols.
package com.intellij.polySymbols.utils

import com.intellij.openapi.project.Project
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

/**
 * Gives only the symbol itself; the framework's version unwraps a match into the symbols it
 * combines.
 */
fun PolySymbol.unwrapMatchedSymbols(): Sequence<PolySymbol> = sequenceOf(this)

/**
 * framework and key go unused here, and the list is cached on dataHolder alone; the framework's
 * class also keys its cache and equality by them.
 */
abstract class PolySymbolScopeWithCache<T : PsiElement, K>(framework: String?, protected val project: Project, protected val dataHolder: T, key: K) : PolySymbolScope {

  protected abstract fun provides(qualifiedKind: PolySymbolQualifiedKind): Boolean

  protected abstract fun initialize(consumer: (PolySymbol) -> Unit, cacheDependencies: MutableSet<Any>)

  protected open val supportsSymbolsMatchingWithoutFullCacheInitialization: Boolean = false

  protected open fun getMatchingSymbols(qualifiedKind: PolySymbolQualifiedKind, nameVariant: String, cacheDependencies: MutableSet<Any>): List<PolySymbol> =
    emptyList()

  private val symbols: List<PolySymbol>
    get() = CachedValuesManager.getCachedValue(dataHolder) {
      val dependencies = mutableSetOf<Any>()
      CachedValueProvider.Result(buildList { initialize({ add(it) }, dependencies) }, *dependencies.toTypedArray())
    }

  override fun getSymbols(qualifiedKind: PolySymbolQualifiedKind, params: PolySymbolListSymbolsQueryParams, stack: PolySymbolQueryStack): List<PolySymbol> =
    if (provides(qualifiedKind)) symbols else emptyList()

  override fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams, stack: PolySymbolQueryStack): List<PolySymbolCodeCompletionItem> =
    getSymbols(qualifiedName.qualifiedKind, PolySymbolListSymbolsQueryParams(), stack).map { PolySymbolCodeCompletionItem(it.name, it) }

  override fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams, stack: PolySymbolQueryStack): List<PolySymbol> =
    when {
      !provides(qualifiedName.qualifiedKind) -> emptyList()
      supportsSymbolsMatchingWithoutFullCacheInitialization -> getMatchingSymbols(qualifiedName.qualifiedKind, qualifiedName.name, mutableSetOf())
      else -> symbols.filter { it.name == qualifiedName.name }
    }

  override fun getModificationCount(): Long = PsiModificationTracker.getInstance(project).modificationCount
}
