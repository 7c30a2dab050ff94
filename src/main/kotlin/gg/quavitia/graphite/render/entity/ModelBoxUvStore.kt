/*
 * Turns a model box's texture offset, box dimensions and texture size into a 13-int record: twelve
 * packed UV points plus one value copied through unchanged. `put` computes the record and caches
 * it against the box object, and `get` reads that cache. `compute` builds the same kind of record
 * without caching it, and it also honours an optional mirror flag that `put` ignores. Every UV is
 * an integer pixel coordinate divided by the texture size and then handed to
 * `EntityModelCollector.packUV`.
 */
package gg.quavitia.graphite.render.entity

import java.util.IdentityHashMap
import kotlin.jvm.JvmStatic

object ModelBoxUvStore {
    /**
     * Keyed by reference identity, so two distinct but equal box objects get separate entries;
     * nothing here ever removes an entry.
     */
    private val data = IdentityHashMap<Any, IntArray>(256)

    @JvmStatic
    fun put(box: Any, uvData: IntArray) {
        // Example: u=0, v=0, x1=8, y1=8, z1=8, tw=64, th=32 gives out[0] = packUV((0+16+8)/64,
        // 8/32) = packUV(0.375, 0.25).
        val u = uvData[0]; val v = uvData[1]
        val x1 = uvData[2]; val y1 = uvData[3]; val z1 = uvData[4]
        // Slots 5 and 6 carry the texture width and height as raw float bits, so they are decoded
        // here, making each division below a float fraction.
        val tw = java.lang.Float.intBitsToFloat(uvData[5])
        val th = java.lang.Float.intBitsToFloat(uvData[6])

        // Slots 0 to 11 hold the packed UVs and slot 12 copies uvData[7] as is.
        val out = IntArray(13)
        out[0] = EntityModelCollector.packUV((u + 2*z1 + x1).toFloat() / tw, (v + z1).toFloat() / th)
        out[1] = EntityModelCollector.packUV((u + 2*z1 + 2*x1).toFloat() / tw, (v + z1 + y1).toFloat() / th)
        out[2] = EntityModelCollector.packUV((u + z1).toFloat() / tw, (v + z1).toFloat() / th)
        out[3] = EntityModelCollector.packUV((u + z1 + x1).toFloat() / tw, (v + z1 + y1).toFloat() / th)
        out[4] = EntityModelCollector.packUV(u.toFloat() / tw, (v + z1).toFloat() / th)
        out[5] = EntityModelCollector.packUV((u + z1).toFloat() / tw, (v + z1 + y1).toFloat() / th)
        out[6] = EntityModelCollector.packUV((u + z1 + x1).toFloat() / tw, (v + z1).toFloat() / th)
        out[7] = EntityModelCollector.packUV((u + 2*z1 + x1).toFloat() / tw, (v + z1 + y1).toFloat() / th)
        out[8] = EntityModelCollector.packUV((u + z1 + x1).toFloat() / tw, (v + z1).toFloat() / th)
        out[9] = EntityModelCollector.packUV((u + z1 + 2*x1).toFloat() / tw, v.toFloat() / th)
        out[10] = EntityModelCollector.packUV((u + z1).toFloat() / tw, v.toFloat() / th)
        out[11] = EntityModelCollector.packUV((u + z1 + x1).toFloat() / tw, (v + z1).toFloat() / th)
        out[12] = uvData[7]
        data[box] = out
    }

    @JvmStatic
    fun get(box: Any): IntArray? = data[box]

    /**
     * Returns a fresh array on every call and never touches the cache.
     */
    @JvmStatic
    fun compute(uvData: IntArray): IntArray {
        val texU = uvData[0]
        val texV = uvData[1]
        val dx = uvData[2]
        val dy = uvData[3]
        val dz = uvData[4]
        val texWidth = java.lang.Float.intBitsToFloat(uvData[5])
        val texHeight = java.lang.Float.intBitsToFloat(uvData[6])
        // The mirror flag is optional; an array of eight or fewer ints counts as not mirrored.
        val isMirror = uvData.size > 8 && uvData[8] != 0
        val result = IntArray(13)
        if (!isMirror) {
            result[0] = computePack(texWidth, texHeight, texU + dz * 2 + dx * 2, texV + dz)
            result[1] = computePack(texWidth, texHeight, texU + dz * 2 + dx, texV + dz + dy)
            result[2] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz)
            result[3] = computePack(texWidth, texHeight, texU + dz, texV + dz + dy)
            result[4] = computePack(texWidth, texHeight, texU + dz, texV + dz)
            result[5] = computePack(texWidth, texHeight, texU, texV + dz + dy)
            result[6] = computePack(texWidth, texHeight, texU + dz * 2 + dx, texV + dz)
            result[7] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz + dy)
            result[8] = computePack(texWidth, texHeight, texU + dz + dx, texV)
            result[9] = computePack(texWidth, texHeight, texU + dz + dx * 2, texV + dz)
            result[10] = computePack(texWidth, texHeight, texU + dz, texV + dz)
            result[11] = computePack(texWidth, texHeight, texU + dz + dx, texV)
            result[12] = uvData[7]
        } else {
            // The mirrored branch changes the u values of several points while keeping their v
            // values; for example, points 0 and 1 exchange their u values compared with the branch
            // above.
            result[0] = computePack(texWidth, texHeight, texU + dz * 2 + dx, texV + dz)
            result[1] = computePack(texWidth, texHeight, texU + dz * 2 + dx * 2, texV + dz + dy)
            result[2] = computePack(texWidth, texHeight, texU + dz, texV + dz)
            result[3] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz + dy)
            result[4] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz)
            result[5] = computePack(texWidth, texHeight, texU + dz * 2 + dx, texV + dz + dy)
            result[6] = computePack(texWidth, texHeight, texU, texV + dz)
            result[7] = computePack(texWidth, texHeight, texU + dz, texV + dz + dy)
            result[8] = computePack(texWidth, texHeight, texU + dz + dx * 2, texV)
            result[9] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz)
            result[10] = computePack(texWidth, texHeight, texU + dz + dx, texV + dz)
            result[11] = computePack(texWidth, texHeight, texU + dz, texV)
            result[12] = uvData[7]
        }
        return result
    }

    /**
     * Integer pixel coordinates become fractions of the texture size, and a zero size yields
     * Infinity or NaN before packing.
     */
    private fun computePack(
        texWidth: Float,
        texHeight: Float,
        u: Int,
        v: Int,
    ): Int = EntityModelCollector.packUV(u / texWidth, v / texHeight)
}
