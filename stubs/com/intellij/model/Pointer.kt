// Stand-in for the IDE's pointer: gives back its target, or null once that is gone.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
  }
}
