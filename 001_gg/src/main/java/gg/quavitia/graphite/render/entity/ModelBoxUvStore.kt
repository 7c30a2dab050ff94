package gg.quavitia.graphite.render.entity

import kotlin.jvm.JvmStatic

object ModelBoxUvStore {
    @JvmStatic
    fun compute(uvData: IntArray): IntArray {
        val texU = uvData[0]
        val texV = uvData[1]
        val dx = uvData[2]
        val dy = uvData[3]
        val dz = uvData[4]
        val texWidth = java.lang.Float.intBitsToFloat(uvData[5])
        val texHeight = java.lang.Float.intBitsToFloat(uvData[6])
        // Arrays of eight or fewer entries count as unmirrored.
        val isMirror = uvData.size > 8 && uvData[8] != 0
        val result = IntArray(13)
        // Each even/odd pair holds opposite corners of one face. For example u=0, v=0, dx=4, dy=8,
        // dz=2 gives result[0] at texel (12, 2), which is 0.1875 by 0.03125 on a 64x64 texture.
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
            // Mirroring swaps the u of each corner pair and exchanges the faces at indices 4–5 and
            // 6–7.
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

    private fun computePack(
        texWidth: Float,
        texHeight: Float,
        u: Int,
        v: Int,
    ): Int = EntityModelCollector.packUV(u / texWidth, v / texHeight)
}
