package gg.quavitia.graphite.render.entity

import java.util.IdentityHashMap

object ModelBoxUvStore {
    /**
     * Keyed by object identity, so two equal boxes keep separate entries.
     */
    private val data = IdentityHashMap<Any, IntArray>(256)

    @JvmStatic
    fun put(box: Any, uvData: IntArray) {
        // Layout: u, v, then sizes x1, y1, z1 in texels, texture width and height as float bits,
        // and one int passed through to out[12].
        val u = uvData[0]; val v = uvData[1]
        val x1 = uvData[2]; val y1 = uvData[3]; val z1 = uvData[4]
        val tw = java.lang.Float.intBitsToFloat(uvData[5])
        val th = java.lang.Float.intBitsToFloat(uvData[6])

        // Twelve packed UVs, two corners per face for six faces. Example: u=0, v=0, x1=8, z1=8,
        // tw=64 gives out[2] u = 8/64 = 0.125.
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
}
