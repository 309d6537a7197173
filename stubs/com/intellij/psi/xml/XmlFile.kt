// Stand-in for the IDE's HTML support: a page of tags, each `<style>` holding a stylesheet.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssStylesheet

private val TAG = Regex("""<!--[\s\S]*?-->|<style(?:\s[^>]*)?>([\s\S]*?)</style\s*>|</([\w-]+)[^>]*>|<([\w-]+)([^>]*?)(/?)>""", RegexOption.IGNORE_CASE)
private val ATTRIBUTE = Regex("""([^\s=/]+)(?:\s*=\s*("[^"]*"|'[^']*'|[^\s"']+))?""")
private val VOID = setOf("br", "hr", "img", "input", "link", "meta")

/**
 * Empty marker here, unlike IntelliJ's XmlFile, which declares getDocument and getRootTag
 * accessors.
 */
interface XmlFile

class HtmlFile(project: Project, name: String, virtualFile: VirtualFile?, text: String) : PsiFile(project, name, virtualFile), XmlFile {
  init {
    var open: PsiElement = this
    for (match in TAG.findAll(text)) {
      val (css, closing, tagName, attributes, selfClosing) = match.destructured
      when {
        match.value.startsWith("<style", ignoreCase = true) -> CssStylesheet(XmlTag(open, "style", emptyMap()), css)
        closing.isNotEmpty() -> generateSequence(open) { it.parent }.firstOrNull { (it as? XmlTag)?.name == closing.lowercase() }?.let { open = it.parent!! }
        tagName.isNotEmpty() -> {
          val tag = XmlTag(open, tagName.lowercase(),
                           ATTRIBUTE.findAll(attributes).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim('"', '\'') })
          if (selfClosing.isEmpty() && tag.name !in VOID) open = tag
        }
      }
    }
  }
}

class XmlTag(parent: PsiElement, val name: String, val attributes: Map<String, String>) : PsiElement(parent) {
  val parentTag get() = parent as? XmlTag
}
