// Stand-in for the IDE's HTML support: a page read into a tree of tags, each `<style>` holding a stylesheet.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssStylesheet

private val TAG = Regex("""<!--[\s\S]*?-->|<[!?][^>]*>|</([\w-]+)[^>]*>|<([\w-]+)([^>]*?)(/?)>""")
private val ATTRIBUTE = Regex("""([^\s=/]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"']+)))?""")
private val VOID = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr")

interface XmlFile

/** A file that is not a stylesheet: an HTML page. */
class HtmlFile(project: Project, name: String, virtualFile: VirtualFile?, text: String) : PsiFile(project, name, virtualFile), XmlFile {
  init {
    var open: PsiElement = this
    var match = TAG.find(text)
    while (match != null) {
      val (closing, tagName, attributes, selfClosing) = match.destructured
      var next = match.range.last + 1
      if (closing.isNotEmpty()) {
        generateSequence(open) { it.parent }.firstOrNull { (it as? XmlTag)?.name == closing.lowercase() }?.let { open = it.parent!! }
      }
      else if (tagName.isNotEmpty()) {
        val tag = XmlTag(open, tagName.lowercase(),
                         ATTRIBUTE.findAll(attributes).associate { it.groupValues[1].lowercase() to it.groupValues.drop(2).joinToString("") })
        if (tag.name == "style") {
          next = text.indexOf("</style", next, ignoreCase = true).takeIf { it >= 0 } ?: text.length
          CssStylesheet(tag, text.substring(match.range.last + 1, next))
        }
        else if (selfClosing.isEmpty() && tag.name !in VOID) open = tag
      }
      match = TAG.find(text, next)
    }
  }
}

class XmlTag(parent: PsiElement, val name: String, val attributes: Map<String, String>) : PsiElement(parent) {
  val parentTag: XmlTag?
    get() = parent as? XmlTag
}
