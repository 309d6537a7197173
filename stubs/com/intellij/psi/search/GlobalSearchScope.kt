// Stand-in for the IDE's search scope: a set of files.
package com.intellij.psi.search

import com.intellij.psi.PsiFile

class GlobalSearchScope(val files: List<PsiFile>) {
  companion object {
    fun fileScope(file: PsiFile) = GlobalSearchScope(listOf(file))
  }
}
