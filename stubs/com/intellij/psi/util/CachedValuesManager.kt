// Stand-in for the IDE's cached values, PSI modification count and tree utilities.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  /** A value and what it depends on: PSI elements, never edited here, or [PsiModificationTracker.MODIFICATION_COUNT]. */
  class Result<T>(val value: T, vararg val dependencyItems: Any) {
    companion object {
      fun <T> create(value: T, vararg dependencyItems: Any): Result<T> = Result(value, *dependencyItems)
    }
  }
}

object CachedValuesManager {
  /** The value kept on [element] under the provider's class; computed anew once the modification count it depends on grows. */
  fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T {
    val count = element.project.modificationCount
    @Suppress("UNCHECKED_CAST")
    (element.cachedValues[provider.javaClass] as Pair<Long?, T>?)?.let { (stamp, value) ->
      if (stamp == null || stamp == count) return value
    }
    val result = provider.compute()
    val stamp = count.takeIf { PsiModificationTracker.MODIFICATION_COUNT in result.dependencyItems }
    element.cachedValues[provider.javaClass] = Pair(stamp, result.value)
    return result.value
  }
}

class PsiModificationTracker(private val project: Project) {
  val modificationCount: Long
    get() = project.modificationCount

  companion object {
    val MODIFICATION_COUNT: Any = Any()

    fun getInstance(project: Project): PsiModificationTracker = PsiModificationTracker(project)
  }
}

object PsiTreeUtil {
  fun <T : PsiElement> getContextOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.filterIsInstance(aClass).firstOrNull()
}
