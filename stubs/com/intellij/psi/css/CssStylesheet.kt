// Stand-in for the IDE's CSS support: stylesheets read from text, and selector matching against a tag.
package com.intellij.psi.css

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.impl.CssRulesetImpl
import com.intellij.psi.css.resolve.CssResolver
import com.intellij.psi.xml.XmlTag

open class CssStylesheet(parent: PsiElement, text: String) : PsiElement(parent) {
  init {
    // Comments are stripped before parsing, while IntelliJ's PSI keeps them as comment elements.
    parseBlock(this, text.replace(Regex("""/\*[\s\S]*?\*/"""), ""), 0)
  }

  fun getRulesets(includeNested: Boolean): List<CssRuleset> =
    (if (includeNested) descendants() else children.asSequence()).filterIsInstance<CssRuleset>().toList()

  fun getDependentStylesheets(includeIndirect: Boolean): List<CssStylesheet> = emptyList()
}

class StylesheetFile(project: Project, name: String, virtualFile: VirtualFile?, text: String) : PsiFile(project, name, virtualFile) {
  val stylesheet: CssStylesheet = CssStylesheet(this, text)
}

abstract class CssRuleset(parent: PsiElement, val text: String) : PsiElement(parent) {
  init {
    parseSelectors(this, text)
  }

  val selectors: List<CssSelector>
    get() = children.filterIsInstance<CssSelector>()
}

private fun parseBlock(parent: PsiElement, text: String, start: Int): Int {
  var index = start
  while (true) {
    val end = text.indexOfAny(charArrayOf(';', '{', '}'), index)
    if (end < 0) return text.length
    val head = text.substring(index, end).trim()
    index = end + 1
    when {
      text[end] == '}' -> return index
      text[end] == ';' -> {} // a declaration or `@import`
      head.startsWith("@") -> index = parseBlock(parent, text, index) // as if the at-rule were not there
      else -> index = parseBlock(CssRulesetImpl(parent, head), text, index)
    }
  }
}

class CssSelector(parent: PsiElement?) : PsiElement(parent) {
  val simpleSelectors: List<CssSimpleSelector>
    get() = children.filterIsInstance<CssSimpleSelector>()

  val isAmpersandSelector: Boolean
    get() = simpleSelectors.any { it.elementName == "&" }

  /** Each selector of the enclosing ruleset in place of `&`. */
  fun processAmpersandEvaluatedSelectors(processor: (CssSelector) -> Boolean): Boolean =
    evaluatedSelectors().all(processor)

  private fun evaluatedSelectors(): List<CssSelector> {
    val enclosing = generateSequence(parent) { it.parent }.filterIsInstance<CssRuleset>().elementAtOrNull(1) ?: return emptyList()
    return enclosing.selectors.flatMap { if (it.isAmpersandSelector) it.evaluatedSelectors() else listOf(it) }.map { outer ->
      CssSelector(null).also { evaluated ->
        for (part in simpleSelectors) {
          if (part.elementName != "&") evaluated.children.add(part)
          else outer.simpleSelectors.forEachIndexed { i, outerPart ->
            CssSimpleSelector(evaluated, outerPart.elementName, if (i == 0) part.combinator else outerPart.combinator)
              .children.addAll(if (i == outer.simpleSelectors.lastIndex) outerPart.children + part.children else outerPart.children)
          }
        }
      }
    }
  }

  /** The resolver's selector matcher, where set, decides instead. */
  fun isMatch(tag: XmlTag, resolver: CssResolver, element: Any?): Boolean =
    resolver.matcher?.invoke(this, tag, element)
    ?: if (isAmpersandSelector) evaluatedSelectors().any { it.isMatch(tag, resolver, element) }
    else matches(simpleSelectors.lastIndex, tag, resolver.isCollectingCompletionVariants)

  internal fun matches(index: Int, tag: XmlTag?, completing: Boolean): Boolean {
    val part = simpleSelectors.getOrNull(index)
    if (part == null || tag == null || !part.matches(tag, completing)) return false
    return index == 0 ||
           if (part.combinator == '>') matches(index - 1, tag.parentTag, false)
           else generateSequence(tag.parentTag) { it.parentTag }.any { matches(index - 1, it, false) }
  }
}

class CssSimpleSelector(parent: PsiElement?, val elementName: String, val combinator: Char) : PsiElement(parent) {
  val selectorSuffixes: List<CssSelectorSuffix>
    get() = children.filterIsInstance<CssSelectorSuffix>()

  internal fun matches(tag: XmlTag, completing: Boolean): Boolean =
    (elementName == "" || elementName == "*" || elementName.equals(tag.name, ignoreCase = true)) &&
    selectorSuffixes.all {
      when (it) {
        is CssClass -> completing || it.name in tag.attributes["class"].orEmpty().split(Regex("\\s+"))
        is CssIdSelector -> tag.attributes["id"] == it.name
        // Pseudo-selectors other than `:not(…)` pass every tag.
        is CssPseudoSelector -> it.name != "not" || it.getExpressionSelectors().none { s -> s.matches(s.simpleSelectors.lastIndex, tag, false) }
        else -> true
      }
    }
}

interface CssNamedElement {
  val name: String
}

open class CssSelectorSuffix(parent: PsiElement, override val name: String) : PsiElement(parent), CssNamedElement

class CssClass(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name)

class CssIdSelector(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name)

open class CssPseudoSelector(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name) {
  fun getExpressionSelectors(): List<CssSelector> = children.filterIsInstance<CssSelector>()
}

class CssPseudoClass(parent: PsiElement, name: String) : CssPseudoSelector(parent, name)

/**
 * Only descendant and child combinators are read, so `+`, `~` and attribute selectors end the
 * selector here, though IntelliJ's CSS parser reads them.
 */
private val PART = Regex("""\s*(>)\s*|\s+|(::?|[.#]|)([\w-]+|&|\*)(\((?:[^()]|\([^()]*\))*\))?""")

/** Reads a selector list such as `nav > a.b:not(.c), &.d`; a selector ends at an unknown token. */
internal fun parseSelectors(parent: PsiElement, text: String) {
  for (source in text.split(Regex(""",(?![^(]*\))""")).map { it.trim() }) {
    val selector = CssSelector(parent)
    var part: CssSimpleSelector? = null
    var combinator = ' '
    var match = PART.matchAt(source, 0)
    while (match != null) {
      val (child, prefix, name, arguments) = match.destructured
      when {
        name.isEmpty() -> {
          combinator = if (child.isEmpty()) ' ' else '>'
          part = null
        }
        prefix.isEmpty() -> part = CssSimpleSelector(selector, name, combinator)
        else -> {
          val owner = part ?: CssSimpleSelector(selector, "", combinator).also { part = it }
          val suffix = when (prefix) {
            "." -> CssClass(owner, name)
            "#" -> CssIdSelector(owner, name)
            ":" -> CssPseudoClass(owner, name)
            else -> CssPseudoSelector(owner, name)
          }
          if (arguments.isNotEmpty()) parseSelectors(suffix, arguments.substring(1, arguments.length - 1))
        }
      }
      match = PART.matchAt(source, match.range.last + 1)
    }
  }
}
