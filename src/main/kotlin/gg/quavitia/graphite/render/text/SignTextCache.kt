/*
 * Caches formatted strings keyed by text object identity, so only the same instance hits, never an
 * equal copy; the map is cleared wholesale when full.
 */
package gg.quavitia.graphite.render.text

import java.util.IdentityHashMap
import kotlin.jvm.JvmStatic
import net.minecraft.unmapped.C_95231345

object SignTextCache {

    private const val MAX_ENTRIES = 512
    private val entries = IdentityHashMap<C_95231345, String>()

    @JvmStatic
    fun get(text: C_95231345): String? = entries[text]

    @JvmStatic
    fun put(text: C_95231345, formatted: String) {
        // Full means 512 entries, so the 513th distinct put empties the map and leaves one entry.
        if (entries.size >= MAX_ENTRIES) {
            entries.clear()
        }
        entries[text] = formatted
    }

    @JvmStatic
    fun clear() {
        entries.clear()
    }

}
