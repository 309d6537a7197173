// Stand-in for the IDE's PSI tree and smart pointers.
package com.intellij.psi

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

open class PsiElement(val parent: PsiElement?) {
  val children = mutableListOf<PsiElement>()
  internal val cachedValues = ConcurrentHashMap<Class<*>, Any>()

  init {
    parent?.children?.add(this)
  }

  open val containingFile: PsiFile
    get() = parent!!.containingFile

  open val project: Project
    get() = containingFile.project

  fun descendants(): Sequence<PsiElement> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }
}

abstract class PsiFile(override val project: Project, val name: String, val virtualFile: VirtualFile?) : PsiElement(null) {
  override val containingFile: PsiFile
    get() = this

  val isValid: Boolean
    get() = virtualFile?.isValid ?: true
}

/**
 * Keeps the element itself until its file is gone from disk; IntelliJ's smart pointers find the
 * element again after a reparse.
 */
fun <T : PsiElement> T.createSmartPointer(): Pointer<T> = Pointer { takeIf { containingFile.isValid } }
