// Stand-in for the IDE's pointer.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
  }
}
