// Stand-in for the IDE's small list.
package com.intellij.util

class SmartList<E> : ArrayList<E>()
