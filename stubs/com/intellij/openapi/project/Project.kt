// Stand-in for the IDE's project: the files loaded into it.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.xml.HtmlFile
import java.nio.file.Files
import java.nio.file.Path

class Project {
  val files = mutableListOf<PsiFile>()

  /**
   * Grows only as files are added; IntelliJ's PSI modification count also grows on every edit.
   */
  var modificationCount = 0L
    private set

  fun loadFile(path: Path): PsiFile =
    createFileFromText(path.fileName.toString(), Files.readString(path), VirtualFile(path))

  fun createFileFromText(name: String, text: String, virtualFile: VirtualFile? = null): PsiFile =
    (if (name.endsWith(".css")) StylesheetFile(this, name, virtualFile, text) else HtmlFile(this, name, virtualFile, text))
      .also {
        files.add(it)
        modificationCount++
      }
}
