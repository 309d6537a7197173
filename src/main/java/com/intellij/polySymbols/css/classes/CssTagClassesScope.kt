/*
 * Supplies CSS class symbols for a PSI context (usually an XmlTag) from two sources: stylesheets
 * the CSS resolver links to the context's file, and an explicit list of related stylesheets. Each
 * stylesheet is wrapped in a cached CssStylesheetClassesScope, which turns class selectors in its
 * rulesets into CssRulesetSymbol entries keyed by class name. It keeps plain selectors apart from
 * ampersand-expanded ones. CssTagClassesScope then merges all per-stylesheet results by name. A
 * ruleset matcher keeps only rulesets whose selectors match the tag, and each surviving name
 * becomes a CssClassSymbol. Caches are tied to PSI modification: matcher results per context,
 * related stylesheets per file, and ampersand selectors per stylesheet file.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.icons.AllIcons
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.model.Pointer
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.CssSymbolKinds.CSS_CLASSES
import com.intellij.polySymbols.css.StandardCssSymbol
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope
import com.intellij.polySymbols.utils.PolySymbolScopeWithCache
import com.intellij.polySymbols.utils.unwrapMatchedSymbols
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.createSmartPointer
import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssPseudoClass
import com.intellij.psi.css.CssPseudoSelector
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.CssSelectorSuffix
import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.css.impl.CssRulesetImpl
import com.intellij.psi.css.impl.stubs.CssRulesetStub
import com.intellij.psi.css.impl.stubs.CssSelectorStub
import com.intellij.psi.css.impl.stubs.CssSimpleSelectorStub
import com.intellij.psi.css.impl.stubs.base.CssNamedStub
import com.intellij.psi.css.impl.stubs.index.CssAmpersandSelectorIndex
import com.intellij.psi.css.impl.stubs.index.CssClassIndex
import com.intellij.psi.css.resolve.CssResolveManager
import com.intellij.psi.css.resolve.CssResolver
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValueProvider.Result
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.SmartList
import com.intellij.util.containers.MultiMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers only CSS_CLASSES queries and returns empty lists for every other kind; equality and
 * pointers depend on both the context and the related stylesheet list.
 */
internal class CssTagClassesScope(private val context: PsiElement, private val relatedStylesheets: List<StylesheetFile>) : PolySymbolScope {

  override fun getCodeCompletions(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolCodeCompletionQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbolCodeCompletionItem> =
    if (qualifiedName.qualifiedKind == CSS_CLASSES)
      /**
       * Completion items from every stylesheet scope are merged by name and filtered against the
       * context's matching rulesets.
       */
      mapWithMatchedCssClassesForCompletion(
        stylesheetScopes.flatMap { scope ->
          scope.getCodeCompletions(qualifiedName, params, stack)
        }, qualifiedName.name)
    else emptyList()

  override fun getMatchingSymbols(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolNameMatchQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    if (qualifiedName.qualifiedKind == CSS_CLASSES)
      /**
       * Matched symbols may be wrappers, so they are unwrapped first; each unwrapped symbol is
       * cast to CssRulesetSymbol, the type the stylesheet scopes produce.
       */
      mapWithMatchedCssClasses(stylesheetScopes.flatMap { scope ->
        scope.getMatchingSymbols(qualifiedName, params, stack)
      }, { it.name }, { it.unwrapMatchedSymbols().map { it as CssRulesetSymbol } }, { _, symbol -> symbol })
    else emptyList()

  override fun getSymbols(
    qualifiedKind: PolySymbolQualifiedKind,
    params: PolySymbolListSymbolsQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    if (qualifiedKind == CSS_CLASSES)
      /**
       * Listed symbols come straight from the stylesheet scopes, so each one is itself a
       * CssRulesetSymbol.
       */
      mapWithMatchedCssClasses(stylesheetScopes.flatMap { scope ->
        scope.getSymbols(qualifiedKind, params, stack)
      }, { it.name }, { sequenceOf(it as CssRulesetSymbol) }, { _, symbol -> symbol })
    else emptyList()

  /**
   * Recomputed on every access: the cached resolver-collected stylesheets come first, then the
   * stylesheets of the explicit files (files without one are dropped), each wrapped through
   * CssStylesheetClassesScope.create.
   */
  private val stylesheetScopes: Sequence<PolySymbolScope>
    get() =
      (collectRelatedStylesheetsCached(context.containingFile, relatedStylesheets.isNotEmpty()).asSequence()
       + relatedStylesheets.asSequence().mapNotNull { it.stylesheet })
        .map { CssStylesheetClassesScope.create(it) }

  /**
   * Groups items by name and asks each item's ruleset symbols which classes sit in rulesets
   * accepted by the matcher. The first item of a group and a CssClassSymbol are passed to
   * resultFactory. Plain-selector classes take precedence; ampersand-derived classes are used only
   * when a name has no plain ones.
   */
  private fun <T, K> mapWithMatchedCssClasses(
    items: Sequence<T>,
    nameGetter: (T) -> String,
    symbolsGetter: (T) -> Sequence<CssRulesetSymbol>,
    resultFactory: (T, CssClassSymbol) -> K,
  ): List<K> {
    // Skips building the matcher (resolver plus cache lookup) when there is nothing to filter.
    if (items.none()) return emptyList()

    // One matcher serves all groups, so per-ruleset results are shared between names.
    val matcher = createRulesetMatcher()

    val result = mutableListOf<K>()

    items
      .groupBy { nameGetter(it) }
      .forEach { (name, group) ->
        val selectors = SmartList<CssClass>()
        val ampSelectors = SmartList<CssClass>()

        group.forEach { item ->
          symbolsGetter(item).forEach {
            // First element: classes from plain selectors of accepted rulesets; second: classes
            // from ampersand-expanded selectors of accepted rulesets.
            val (s, ampSels) = it.match(matcher)
            selectors.addAll(s)
            ampSelectors.addAll(ampSels)
          }
        }
        // A name whose rulesets are all rejected by the matcher yields no symbol.
        if (selectors.isEmpty() && ampSelectors.isEmpty()) return@forEach
        // For example, name "btn" with plain classes [a] and ampersand classes [b] gives
        // CssClassSymbol("btn", [a]); with only [b] it gives CssClassSymbol("btn", [b]).
        result.add(resultFactory(group.first(), CssClassSymbol(name, if (selectors.isEmpty()) ampSelectors else selectors)))
      }
    return result
  }

  /**
   * Completion variant of mapWithMatchedCssClasses: it groups by name in encounter order (the map
   * is a LinkedHashMap), caps the number of distinct names, and tags items so completion is
   * recomputed when the prefix changes.
   */
  private fun mapWithMatchedCssClassesForCompletion(
    items: Sequence<PolySymbolCodeCompletionItem>,
    codeCompletionNamePrefix: String,
  ): List<PolySymbolCodeCompletionItem> {
    val matcher = createRulesetMatcher()

    val byName = mutableMapOf<String, MutableList<PolySymbolCodeCompletionItem>>()
    var overloaded = false
    for (item in items) {
      val name = item.name
      if (name.isEmpty()) continue
      byName.getOrPut(name) { mutableListOf() }.add(item)
      // stop collecting once there are too many distinct names
      if (byName.size > 1000) {
        overloaded = true
        break
      }
    }

    // The typed prefix minus its last character, e.g. "btn" gives "bt" and "b" gives ""; an empty
    // prefix gives null.
    val prefixToRestartOn = if (codeCompletionNamePrefix.isNotEmpty()) codeCompletionNamePrefix.substring(0, codeCompletionNamePrefix.length - 1)
    else null

    return byName
      .mapNotNull { (name, group) ->
        val selectors = SmartList<CssClass>()
        val ampSelectors = SmartList<CssClass>()

        group
          .asSequence()
          .map { item ->
            (item.symbol as CssRulesetSymbol).match(matcher)
          }
          .takeWhile { (s, ampS) ->
            selectors.addAll(s)
            ampSelectors.addAll(ampS)
            // optimization - stop once a few selectors have been collected
            selectors.size + ampSelectors.size < 3
          }
          .toList() // force execution for previous block to take effect

        // Names with no accepted ruleset are dropped from completion.
        if (selectors.isEmpty() && ampSelectors.isEmpty()) return@mapNotNull null
        group
          .first()
          .withSymbol(CssClassSymbol(name, if (selectors.isEmpty()) ampSelectors else selectors))
          .let {
            // A truncated name list forces restart on any prefix change, since the shown set is
            // incomplete; otherwise a non-empty prefix requests restart relative to the shortened
            // prefix.
            when {
              overloaded -> it.withCompletionRestartedOnAnyPrefixChange()
              prefixToRestartOn != null -> it.withCompletionRestartedOnPrefixChange(prefixToRestartOn)
              else -> it
            }
          }
      }
  }

  /**
   * For a non-tag context every ruleset is accepted. For a tag, a ruleset is accepted when any of
   * its selectors matches the tag.
   */
  private fun createRulesetMatcher(): (CssRuleset) -> Boolean {
    if (context !is XmlTag)
      return { true }

    val resolver: CssResolver = CssResolveManager.getInstance().newResolver
    resolver.isCollectingCompletionVariants = true
    // The per-ruleset match cache is stored on the context and replaced on any PSI modification. A
    // new resolver is created per matcher, but the cache is shared across calls for the same
    // context.
    val matchCache = CachedValuesManager.getCachedValue(context) {
      CachedValueProvider.Result(ConcurrentHashMap<CssRuleset, Boolean>(), PsiModificationTracker.MODIFICATION_COUNT)
    }
    return { cssRuleset ->
      matchCache.computeIfAbsent(cssRuleset) { cssRuleset.selectors.any { it.isMatch(context, resolver, null) } }
    }
  }

  /**
   * Follows the global PSI modification count, so any PSI change marks this scope as modified.
   */
  override fun getModificationCount(): Long =
    PsiModificationTracker.getInstance(context.project).modificationCount

  /**
   * The stylesheet list is compared with List equality, so order matters.
   */
  override fun equals(other: Any?): Boolean =
    other === this ||
    other is CssTagClassesScope &&
    other.context == context &&
    other.relatedStylesheets == relatedStylesheets

  /**
   * Uses the same two fields as equals, keeping equal scopes hash-equal.
   */
  override fun hashCode(): Int =
    31 * context.hashCode() + relatedStylesheets.hashCode()

  /**
   * Smart pointers let the scope be rebuilt after PSI reparse; the pointer yields null if the
   * context or any related stylesheet can no longer be restored.
   */
  override fun createPointer(): Pointer<CssTagClassesScope> {
    val contextPtr = context.createSmartPointer()
    val relatedStylesheetsPtrs = relatedStylesheets.map { it.createSmartPointer() }
    return Pointer {
      val stylesheets = relatedStylesheetsPtrs.map { it.dereference() ?: return@Pointer null }
      val element = contextPtr.dereference() ?: return@Pointer null
      CssTagClassesScope(element, stylesheets)
    }
  }

  /**
   * Per-name symbol holding, for each ruleset, the CssClass suffixes with that name, with plain
   * and ampersand-expanded selectors kept in separate maps.
   */
  private class CssRulesetSymbol(
    override val name: String,
    private val selectors: MultiMap<CssRuleset, CssClass>,
    private val ampSelectors: MultiMap<CssRuleset, CssClass>,
  ) : StandardCssSymbol(CSS_CLASSES, AllIcons.Xml.Css_class) {

    /**
     * Flattens the classes of every ruleset the matcher accepts, keeping the two groups apart.
     */
    fun match(matcher: (CssRuleset) -> Boolean): Pair<List<CssClass>, List<CssClass>> =
      Pair(selectors.entrySet().flatMap { (ruleset, classes) -> if (matcher(ruleset)) classes else emptyList() },
           ampSelectors.entrySet().flatMap { (ruleset, classes) -> if (matcher(ruleset)) classes else emptyList() })

    /**
     * The pointer holds the symbol instance itself.
     */
    override fun createPointer(): Pointer<out StandardCssSymbol> =
      Pointer.hardPointer(this)
  }

  /**
   * Cached CSS_CLASSES scope for one stylesheet. Its data holder is either the StylesheetFile or
   * the CssStylesheet element, chosen by create.
   */
  abstract class CssStylesheetClassesScope<T : PsiElement>(
    dataHolder: T,
  ) : PolySymbolScopeWithCache<T, Unit>(null, dataHolder.project, dataHolder, Unit) {

    abstract val stylesheet: CssStylesheet

    protected override fun provides(qualifiedKind: PolySymbolQualifiedKind): Boolean =
      qualifiedKind == CSS_CLASSES

    /**
     * Full scan: the cache depends on the stylesheet and its dependent stylesheets, and each
     * ruleset of the stylesheet (getRulesets(true)) is processed once.
     */
    protected override fun initialize(consumer: (PolySymbol) -> Unit, cacheDependencies: MutableSet<Any>) {
      cacheDependencies.add(stylesheet)
      cacheDependencies.addAll(stylesheet.getDependentStylesheets(true))
      val resolver = CssResolveManager.getInstance().newResolver
      resolver.setSelectorMatcher { _, _, _ -> true }
      resolver.resolvedAttrName = null
      resolver.isCollectingCompletionVariants = true
      resolver.isProcessAllCssFilesMode = stylesheet !is XmlFile

      // Classes inside pseudo-selector expressions go to targets even when the outer selector came
      // from ampersand expansion.
      val targets = MultiMap<String, Pair<CssRuleset, CssClass>>()
      val ampersandSelectors = MultiMap<String, Pair<CssRuleset, CssClass>>()
      val processedRulesets = mutableSetOf<CssRuleset>()
      stylesheet
        .getRulesets(true)
        .forEach { cssRuleset: CssRuleset ->
          processRuleset(cssRuleset, processedRulesets, ampersandSelectors, targets)
        }

      // Each plainly defined name gets one symbol that also carries its ampersand-derived classes.
      targets.entrySet().forEach { (name, suffixes) ->
        consumer(CssRulesetSymbol(name, group(suffixes), group(ampersandSelectors[name])))
      }

      // Names that appear only through ampersand selectors get a symbol with an empty plain map.
      ampersandSelectors.entrySet().forEach { (name, suffixes) ->
        if (!targets.containsKey(name)) {
          consumer(CssRulesetSymbol(name, MultiMap.empty(), group(suffixes)))
        }
      }
    }

    /**
     * Lookup by a single name without full initialization. The class stub index, restricted to
     * this stylesheet's file, finds each suffix named nameVariant. The enclosing ruleset of each
     * suffix is processed for plain selectors only. Ampersand classes come from the per-file
     * cached map.
     */
    override fun getMatchingSymbols(
      qualifiedKind: PolySymbolQualifiedKind,
      nameVariant: String,
      cacheDependencies: MutableSet<Any>,
    ): List<PolySymbol> {
      val psiFile = stylesheet.containingFile
      cacheDependencies.add(psiFile)
      val ampersandSelectors = getAmpersandSelectorsForFile(psiFile)
      val targets = MultiMap.create<String, Pair<CssRuleset, CssClass>>()
      val processedRulesets = mutableSetOf<CssRuleset>()
      StubIndex
        .getInstance()
        .processElements(CssClassIndex.KEY, nameVariant, dataHolder.project, GlobalSearchScope.fileScope(psiFile), CssSelectorSuffix::class.java) { suffix ->
          val ruleset = PsiTreeUtil.getContextOfType(suffix, CssRuleset::class.java, true)
          if (ruleset != null) {
            // All selectors of the ruleset are processed, so targets may gain other names; only
            // the nameVariant entry is read below.
            processRuleset(ruleset, processedRulesets, null, targets)
          }
          // Returning true keeps the index walk going over all occurrences.
          true
        }

      val selectors = targets[nameVariant]
      val ampSelectors = ampersandSelectors[nameVariant]
      if (selectors.isEmpty() && ampSelectors.isEmpty()) {
        return emptyList()
      }

      return listOf(CssRulesetSymbol(nameVariant, group(selectors), group(ampSelectors)))
    }

    /**
     * Name lookup without full initialization is enabled only for a valid, non-injected virtual
     * file inside project content. Files without a virtual file get false and use the full cache.
     * PUBLICATION mode may compute the value concurrently, and the first stored result wins.
     */
    protected override val supportsSymbolsMatchingWithoutFullCacheInitialization: Boolean by lazy(LazyThreadSafetyMode.PUBLICATION) {
      stylesheet.containingFile.virtualFile
        // Check if not in library
        ?.takeIf { it !is VirtualFileWindow && it.isValid }
        ?.let { ProjectFileIndex.getInstance(project).isInContent(it) }
      ?: false
    }

    /**
     * The pointer rebuilds the scope through create from the restored stylesheet, or yields null
     * if the stylesheet is gone.
     */
    override fun createPointer(): Pointer<CssStylesheetClassesScope<T>> {
      val stylesheetPtr = stylesheet.createSmartPointer()
      return Pointer {
        stylesheetPtr
          .dereference()
          ?.let { create(it) as CssStylesheetClassesScope<T> }
      }
    }

    /**
     * Cached on the containing file and invalidated when that file changes. Targets are null here,
     * so pseudo-selector expressions inside ampersand selectors are not collected into this map.
     */
    private fun getAmpersandSelectorsForFile(containingFile: PsiFile): MultiMap<String, Pair<CssRuleset, CssClass>> =
      CachedValuesManager.getCachedValue(containingFile) {
        val ampersandSelectors = MultiMap.create<String, Pair<CssRuleset, CssClass>>()
        val processedRulesets = mutableSetOf<CssRuleset>()
        StubIndex
          .getInstance()
          .processElements(CssAmpersandSelectorIndex.KEY, CssAmpersandSelectorIndex.VALUE, dataHolder.project, GlobalSearchScope.fileScope(stylesheet.containingFile), CssSelector::class.java) { selector ->
            val ruleset = PsiTreeUtil.getContextOfType(selector, CssRuleset::class.java, true)
            if (ruleset != null) {
              processRuleset(ruleset, processedRulesets, ampersandSelectors, null)
            }
            true
          }
        Result.create(ampersandSelectors, containingFile)
      }

    /**
     * Turns name-level pairs into a ruleset-to-classes map; a ruleset with several matching
     * classes keeps all of them.
     */
    private fun group(items: Collection<Pair<CssRuleset, CssClass>>): MultiMap<CssRuleset, CssClass> {
      val map = MultiMap.create<CssRuleset, CssClass>()
      items.forEach { (key, value) -> map.putValue(key, value) }
      return map
    }

    companion object {
      /**
       * When the stylesheet is its file's main stylesheet, the file is the data holder and the
       * stylesheet is re-read through it; otherwise the CssStylesheet element itself is the
       * holder.
       */
      fun create(stylesheet: CssStylesheet): CssStylesheetClassesScope<out PsiElement> =
        stylesheet
          .containingFile
          .let {
            if (it is StylesheetFile && it.stylesheet == stylesheet)
              object : CssStylesheetClassesScope<StylesheetFile>(it) {
                override val stylesheet: CssStylesheet
                  get() = dataHolder.stylesheet
              }
            else
              object : CssStylesheetClassesScope<CssStylesheet>(stylesheet) {
                override val stylesheet: CssStylesheet
                  get() = dataHolder
              }
          }

      /**
       * Each ruleset is processed once per processedRulesets set. The green stub is preferred,
       * when present, over walking PSI selectors. A null map disables its half of the work:
       * ampersand selectors are expanded only with a non-null ampersandSelectors, and plain
       * selectors are recorded only with non-null targets.
       */
      private fun processRuleset(
        cssRuleset: CssRuleset,
        processedRulesets: MutableSet<CssRuleset>,
        ampersandSelectors: MultiMap<String, Pair<CssRuleset, CssClass>>?,
        targets: MultiMap<String, Pair<CssRuleset, CssClass>>?,
      ) {
        if (!processedRulesets.add(cssRuleset)) return
        // greenStub is read only through CssRulesetImpl; for any other implementation or a missing
        // stub, the PSI branch runs.
        val stub = (cssRuleset as? CssRulesetImpl)?.greenStub as CssRulesetStub?
        if (stub != null) {
          for (selectorStub in stub.getSelectorStubs<CssSelectorStub>()) {
            if (selectorStub.isAmpersandSelector) {
              if (ampersandSelectors != null) {
                // Each expanded selector is recorded into the ampersand map; buildClassSelectors
                // always returns true, so expansion continues over every variant.
                selectorStub.psi.processAmpersandEvaluatedSelectors { selector -> buildClassSelectors(cssRuleset, selector, ampersandSelectors, targets) }
              }
            }
            else {
              if (targets != null) {
                buildClassSelectors(cssRuleset, selectorStub, targets, targets)
              }
            }
          }
        }
        else {
          for (selector in cssRuleset.selectors) {
            if (selector.isAmpersandSelector) {
              if (ampersandSelectors != null) {
                selector.processAmpersandEvaluatedSelectors { sel -> buildClassSelectors(cssRuleset, sel, ampersandSelectors, targets) }
              }
            }
            else {
              if (targets != null) {
                buildClassSelectors(cssRuleset, selector, targets, targets)
              }
            }
          }
        }
      }

      /**
       * Records every CssClass suffix of every simple selector under its name, paired with the
       * ruleset. Expression selectors of pseudo-selectors are recursed into with targets as the
       * map, so ".a:is(.b)" puts "a" into map and "b" into targets. With targets null, pseudo
       * expressions are skipped. It always returns true, for use as a processing callback.
       */
      private fun buildClassSelectors(ruleset: CssRuleset,
                                      selector: CssSelector,
                                      map: MultiMap<String, Pair<CssRuleset, CssClass>>,
                                      targets: MultiMap<String, Pair<CssRuleset, CssClass>>?): Boolean {
        for (simpleSelector in selector.simpleSelectors) {
          for (suffix in simpleSelector.selectorSuffixes) {
            if (suffix is CssClass) {
              map.putValue(suffix.name, Pair(ruleset, suffix))
            }
            else if (suffix is CssPseudoSelector) {
              if (targets == null) {
                continue
              }
              for (expressionSelector in suffix.getExpressionSelectors()) {
                buildClassSelectors(ruleset, expressionSelector, targets, targets)
              }
            }
          }
        }
        return true
      }

      /**
       * Stub variant: names are read from stubs, and only CssPseudoClass suffixes have their
       * expression selectors recursed, through the PSI overload; targets is non-null here.
       */
      private fun buildClassSelectors(ruleset: CssRuleset,
                                      selectorStub: CssSelectorStub,
                                      map: MultiMap<String, Pair<CssRuleset, CssClass>>,
                                      targets: MultiMap<String, Pair<CssRuleset, CssClass>>): Boolean {
        for (simpleSelectorStub in selectorStub.getSimpleSelectorStubs<CssSimpleSelectorStub>()) {
          for (suffixStub in simpleSelectorStub.getSelectorSuffixStubs<CssNamedStub<*>>()) {
            val suffix = suffixStub.psi
            if (suffix is CssClass) {
              map.putValue(suffixStub.name, Pair(ruleset, suffix))
            }
            else if (suffix is CssPseudoClass) {
              for (subSelector in suffix.getExpressionSelectors()) {
                buildClassSelectors(ruleset, subSelector, targets, targets)
              }
            }
          }
        }
        return true
      }
    }
  }

  companion object {
    /**
     * The two branches use distinct provider lambdas, so a file keeps a separately cached list for
     * each flag value; both are invalidated by any PSI change.
     */
    private fun collectRelatedStylesheetsCached(file: PsiFile, hasRelatedStylesheets: Boolean): List<CssStylesheet> =
      if (hasRelatedStylesheets)
        CachedValuesManager.getCachedValue(file) { Result.create(collectRelatedStylesheets(file, true), PsiModificationTracker.MODIFICATION_COUNT) }
      else
        CachedValuesManager.getCachedValue(file) { Result.create(collectRelatedStylesheets(file, false), PsiModificationTracker.MODIFICATION_COUNT) }

    /**
     * The resolver accepts every selector, has no attribute name, collects completion variants,
     * and uses all-CSS-files mode for non-XML files; it is cast to CssResolverImpl to collect
     * every related stylesheet into the list.
     */
    private fun collectRelatedStylesheets(file: PsiFile, hasRelatedStylesheets: Boolean): List<CssStylesheet> =
      CssResolveManager.getInstance().newResolver
        .also {
          it.setSelectorMatcher { _, _, _ -> true }
          it.resolvedAttrName = null
          it.isCollectingCompletionVariants = true
          it.isProcessAllCssFilesMode = file !is XmlFile
        }
        .let {
          buildList {
            val resolver = it as CssResolverImpl
            resolver.collectAllRelatedStyleSheets(
              file, hasRelatedStylesheets) { cssStylesheet -> this.add(cssStylesheet) }
          }
        }
  }

}
