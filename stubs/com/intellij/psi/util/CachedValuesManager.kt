// Stand-in for the IDE's cached values, modification count and tree utilities.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T, vararg val dependencyItems: Any) {
    companion object {
      fun <T> create(value: T, vararg dependencyItems: Any): Result<T> = Result(value, *dependencyItems)
    }
  }
}

object CachedValuesManager {
  /** Kept on [element] under the provider's class; PSI elements never change here. */
  fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T {
    val count = element.project.modificationCount
    @Suppress("UNCHECKED_CAST")
    val cached = element.cachedValues[provider.javaClass] as Pair<Long?, T>?
    if (cached != null && (cached.first == null || cached.first == count)) return cached.second
    val result = provider.compute()
    // Only MODIFICATION_COUNT among the dependencies is checked, and without it the value is never
    // computed again; IntelliJ checks every dependency.
    element.cachedValues[provider.javaClass] = Pair(count.takeIf { PsiModificationTracker.MODIFICATION_COUNT in result.dependencyItems }, result.value)
    return result.value
  }
}

class PsiModificationTracker(project: Project) {
  val modificationCount = project.modificationCount

  companion object {
    val MODIFICATION_COUNT = Any()

    fun getInstance(project: Project) = PsiModificationTracker(project)
  }
}

object PsiTreeUtil {
  fun <T : PsiElement> getContextOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.filterIsInstance(aClass).firstOrNull()
}
