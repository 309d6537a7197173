// Stand-in for the IDE's CSS support: stylesheets read from text into rulesets, nested ones and those in at-rule blocks included.
package com.intellij.psi.css

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.impl.CssRulesetImpl

open class CssStylesheet(parent: PsiElement, text: String) : PsiElement(parent) {
  init {
    parseBlock(this, text.replace(Regex("""/\*[\s\S]*?\*/"""), ""), 0)
  }

  fun getRulesets(includeNested: Boolean): List<CssRuleset> =
    (if (includeNested) descendants() else children.asSequence()).filterIsInstance<CssRuleset>().toList()

  /** The stylesheets that `@import` brings in: none, as imports are skipped here. */
  fun getDependentStylesheets(includeIndirect: Boolean): List<CssStylesheet> = emptyList()
}

class StylesheetFile(project: Project, name: String, virtualFile: VirtualFile?, text: String) : PsiFile(project, name, virtualFile) {
  val stylesheet: CssStylesheet = CssStylesheet(this, text)
}

/** A ruleset: its selector list as written, then its selectors and nested rulesets as children. */
abstract class CssRuleset(parent: PsiElement, val text: String) : PsiElement(parent) {
  init {
    parseSelectors(this, text)
  }

  val selectors: List<CssSelector>
    get() = children.filterIsInstance<CssSelector>()
}

/** Reads rulesets into [parent] from [start] to the brace that closes the block; gives the index after it. */
private fun parseBlock(parent: PsiElement, text: String, start: Int): Int {
  var index = start
  while (true) {
    val end = text.indexOfAny(charArrayOf(';', '{', '}'), index)
    if (end < 0) return text.length
    val head = text.substring(index, end).trim()
    index = end + 1
    when {
      text[end] == '}' -> return index
      text[end] == ';' -> {} // a declaration, or `@import …;`
      head.startsWith("@") -> index = parseBlock(parent, text, index) // the block is read as if the at-rule were not there
      else -> index = parseBlock(CssRulesetImpl(parent, head), text, index)
    }
  }
}
