// Stand-in for the IDE's multi-map.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun containsKey(key: K): Boolean = map.containsKey(key)

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries

  companion object {
    fun <K, V> create(): MultiMap<K, V> = MultiMap()

    /**
     * Fresh and mutable here; IntelliJ's is shared and immutable.
     */
    fun <K, V> empty(): MultiMap<K, V> = MultiMap()
  }
}
