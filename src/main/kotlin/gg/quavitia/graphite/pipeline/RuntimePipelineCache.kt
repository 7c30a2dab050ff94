package gg.quavitia.graphite.pipeline

import java.util.concurrent.ConcurrentHashMap

/**
 * Pipelines by the state key they were built for. An entry stays until clear.
 */
class RuntimePipelineCache<T : Any> {
    private val entries = ConcurrentHashMap<StateKey, T>()

    fun getOrCreate(key: StateKey, factory: (StateKey) -> T): T =
        entries.computeIfAbsent(key, factory)

    /**
     * Hands every cached value to onRemove, then forgets them all.
     */
    fun clear(onRemove: (T) -> Unit) {
        entries.values.forEach(onRemove)
        entries.clear()
    }
}
