// Stand-in for the IDE's CSS support: selectors, read from text, and their matching against an HTML tag.
package com.intellij.psi.css

import com.intellij.psi.PsiElement
import com.intellij.psi.css.resolve.CssResolver
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag

class CssSelector(parent: PsiElement?) : PsiElement(parent) {
  val simpleSelectors: List<CssSimpleSelector>
    get() = children.filterIsInstance<CssSimpleSelector>()

  val isAmpersandSelector: Boolean
    get() = simpleSelectors.any { it.elementName == "&" }

  /** Gives [processor] this selector with each selector of the enclosing ruleset in place of `&`. */
  fun processAmpersandEvaluatedSelectors(processor: (CssSelector) -> Boolean): Boolean =
    evaluatedSelectors().all(processor)

  private fun evaluatedSelectors(): List<CssSelector> {
    val ruleset = PsiTreeUtil.getContextOfType(this, CssRuleset::class.java, true)
    val enclosing = PsiTreeUtil.getContextOfType(ruleset, CssRuleset::class.java, true) ?: return emptyList()
    return enclosing.selectors
      .flatMap { if (it.isAmpersandSelector) it.evaluatedSelectors() else listOf(it) }
      .map { outer ->
        val evaluated = CssSelector(null)
        for (part in simpleSelectors) {
          if (part.elementName != "&") evaluated.children.add(part)
          else outer.simpleSelectors.forEachIndexed { i, outerPart ->
            CssSimpleSelector(evaluated, outerPart.elementName, if (i == 0) part.combinator else outerPart.combinator)
              .children.addAll(if (i == outer.simpleSelectors.lastIndex) outerPart.children + part.children else outerPart.children)
          }
        }
        evaluated
      }
  }

  /** Whether [tag] can take this selector; the resolver's selector matcher, where set, decides instead. */
  fun isMatch(tag: XmlTag, resolver: CssResolver, element: Any?): Boolean =
    resolver.matcher?.invoke(this, tag, element)
    ?: if (isAmpersandSelector) evaluatedSelectors().any { it.isMatch(tag, resolver, element) }
    else matches(simpleSelectors.lastIndex, tag, resolver.isCollectingCompletionVariants)

  /** Matches the parts up to [index] against [tag] and its ancestors; [completing] leaves out the classes of that part. */
  internal fun matches(index: Int, tag: XmlTag?, completing: Boolean): Boolean {
    val part = simpleSelectors.getOrNull(index)
    if (part == null || tag == null || !part.matches(tag, completing)) return false
    return index == 0 ||
           if (part.combinator == '>') matches(index - 1, tag.parentTag, false)
           else generateSequence(tag.parentTag) { it.parentTag }.any { matches(index - 1, it, false) }
  }
}

/** A compound part: a type, `*`, `&` or none, with its suffixes, joined to the part before by ' ' or '>'. */
class CssSimpleSelector(parent: PsiElement?, val elementName: String, val combinator: Char) : PsiElement(parent) {
  val selectorSuffixes: List<CssSelectorSuffix>
    get() = children.filterIsInstance<CssSelectorSuffix>()

  internal fun matches(tag: XmlTag, completing: Boolean): Boolean =
    (elementName == "" || elementName == "*" || elementName.equals(tag.name, ignoreCase = true)) &&
    selectorSuffixes.all { it.matches(tag, completing) }
}

interface CssNamedElement {
  val name: String
}

/** `.name`, `#name`, `:name` or `::name`; pseudo-selectors other than `:not(…)` pass every tag. */
open class CssSelectorSuffix(parent: PsiElement, override val name: String) : PsiElement(parent), CssNamedElement {
  internal open fun matches(tag: XmlTag, completing: Boolean): Boolean = true
}

class CssClass(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name) {
  override fun matches(tag: XmlTag, completing: Boolean): Boolean =
    completing || name in tag.attributes["class"].orEmpty().split(Regex("\\s+"))
}

class CssIdSelector(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name) {
  override fun matches(tag: XmlTag, completing: Boolean): Boolean = tag.attributes["id"] == name
}

open class CssPseudoSelector(parent: PsiElement, name: String) : CssSelectorSuffix(parent, name) {
  fun getExpressionSelectors(): List<CssSelector> = children.filterIsInstance<CssSelector>()

  override fun matches(tag: XmlTag, completing: Boolean): Boolean =
    name != "not" || getExpressionSelectors().none { it.matches(it.simpleSelectors.lastIndex, tag, false) }
}

class CssPseudoClass(parent: PsiElement, name: String) : CssPseudoSelector(parent, name)

private val PART = Regex("""\s*(>)\s*|\s+|(::?|[.#]|)([\w-]+|&|\*)(\((?:[^()]|\([^()]*\))*\))?""")

/** Reads a selector list, such as `nav > a.b:not(.c), &.d`, into [parent]; the rest of a selector from an unknown token on is left out. */
internal fun parseSelectors(parent: PsiElement, text: String) {
  var depth = 0
  val commas = text.indices.filter { i ->
    depth += when (text[i]) { '(' -> 1; ')' -> -1; else -> 0 }
    text[i] == ',' && depth == 0
  }
  for ((start, end) in (listOf(-1) + commas).zip(commas + text.length)) {
    val source = text.substring(start + 1, end).trim()
    val selector = CssSelector(parent)
    var part: CssSimpleSelector? = null
    var combinator = ' '
    var index = 0
    while (index < source.length) {
      val match = PART.matchAt(source, index) ?: break
      index = match.range.last + 1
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
    }
  }
}
