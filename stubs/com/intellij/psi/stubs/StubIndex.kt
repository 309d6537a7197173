// Stand-in for the IDE's stub indexes.
package com.intellij.psi.stubs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

class StubIndexKey<K, Psi : PsiElement>(val keyOf: (PsiElement) -> K?)

class StubIndex {
  /**
   * Scans each file's PSI tree, where IntelliJ reads a stored index.
   */
  fun <K, Psi : PsiElement> processElements(indexKey: StubIndexKey<K, Psi>, key: K, project: Project, scope: GlobalSearchScope, requiredClass: Class<Psi>, processor: (Psi) -> Boolean): Boolean =
    scope.files.asSequence().flatMap { it.descendants() }.filter { indexKey.keyOf(it) == key }.all { processor(requiredClass.cast(it)) }

  companion object {
    fun getInstance() = StubIndex()
  }
}
