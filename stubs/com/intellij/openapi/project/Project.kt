// Stand-in for the IDE's project: the files loaded into it, from disk or from text.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.xml.HtmlFile
import java.nio.file.Files
import java.nio.file.Path

class Project {
  val files: MutableList<PsiFile> = mutableListOf()

  /** The PSI modification count: it grows with each file made. */
  var modificationCount: Long = 0
    private set

  fun loadFile(path: Path): PsiFile =
    createFileFromText(path.fileName.toString(), Files.readString(path), VirtualFile(path))

  /** A `.css` file is a stylesheet, any other is HTML; made from text alone, it has no virtual file. */
  fun createFileFromText(name: String, text: String, virtualFile: VirtualFile? = null): PsiFile =
    (if (name.endsWith(".css")) StylesheetFile(this, name, virtualFile, text) else HtmlFile(this, name, virtualFile, text))
      .also {
        files.add(it)
        modificationCount++
      }
}
