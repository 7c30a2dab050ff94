package gg.quavitia.graphite.render.world

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import kotlin.jvm.JvmStatic

import net.minecraft.unmapped.C_64041439

/**
 * The packed light entities are drawn with, looked up once per block per frame. Entities standing
 * in the same block share one world query.
 */
object EntityBrightnessCache {
    /**
     * Light values are never negative, so -1 marks a block not looked up yet.
     */
    private val cache = Long2IntOpenHashMap().apply { defaultReturnValue(-1) }
    private var world: C_64041439? = null

    /**
     * The world's combined light at the block: sky light in bits 20-23, block light in bits 4-7.
     * A different world than the cached one empties the cache first.
     */
    @JvmStatic
    fun get(world: C_64041439, x: Int, y: Int, z: Int): Int {
        if (world !== this.world) {
            cache.clear()
            this.world = world
        }
        // 26 bits for x and z, 12 for y, as a block position packs into a long.
        val key = ((x.toLong() and 0x3FFFFFF) shl 38) or ((y.toLong() and 0xFFF) shl 26) or (z.toLong() and 0x3FFFFFF)
        val cached = cache.get(key)
        if (cached >= 0) return cached
        val light = world.getCombinedLight(x, y, z)
        cache.put(key, light)
        return light
    }

    /**
     * Drops every cached value, once per frame, so light changes show up on the next frame.
     */
    fun clear() {
        cache.clear()
        world = null
    }
}
