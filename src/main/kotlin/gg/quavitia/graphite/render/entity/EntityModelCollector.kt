package gg.quavitia.graphite.render.entity

import kotlin.jvm.JvmStatic

import org.joml.Matrix4f
import org.lwjgl.system.MemoryUtil

/**
 * Collects the model boxes of one frame as instance records for [EntityInstancedRenderer], in two
 * native streams: normal (the opaque and translucent layers) and glint.
 *
 * Each record is [RECORD_BYTES] long and laid out as the `entity_instanced` shaders read their
 * storage buffer (std430):
 *
 * | offset | content |
 * |---|---|
 * | 0 | model matrix, 16 floats, column-major; it maps the unit cube onto the box |
 * | 64 | 12 packed UVs (see [packUV]): two opposite corners per face, in [EntityCube]'s face order |
 * | 112 | atlas region as fractions of a layer: u offset, v offset, u scale, v scale |
 * | 128 | atlas layer, int |
 * | 132 | block light 0..15, int |
 * | 136 | sky light 0..15, int |
 * | 140 | tint, RGBA8 (see [packRGBA]) |
 * | 144 | overlay, RGBA8 |
 * | 148 | texture matrix m00, m01, m10, m11, m30, m31 |
 * | 172 | lighting flags: bit 0 lighting, bit 1 lightmap |
 *
 * The texture matrix turns a box UV into u' = m00 u + m01 v + m30, v' = m10 u + m11 v + m31 before
 * the region maps it into the atlas; it is the identity except for glint boxes.
 */
object EntityModelCollector {
    const val RECORD_BYTES = 176

    /**
     * Records a stream holds before its first growth. Each growth doubles it.
     */
    private const val INITIAL_RECORDS = 256

    private val normal = InstanceStream()
    private val glint = InstanceStream()

    val normalCount: Int
        get() = normal.count
    val glintCount: Int
        get() = glint.count
    val recordCount: Int
        get() = normal.count + glint.count

    /**
     * Native address of the first normal record; NULL until one is recorded.
     */
    fun normalPtr(): Long = normal.address

    /**
     * Native address of the first glint record; NULL until one is recorded.
     */
    fun glintPtr(): Long = glint.address

    /**
     * Channels are 0..255 and only their low byte is kept. Red lands in the lowest byte, so the
     * int read back as four unorm bytes gives r, g, b, a in that order.
     */
    @JvmStatic
    fun packRGBA(r: Int, g: Int, b: Int, a: Int): Int =
        (r and 0xFF) or ((g and 0xFF) shl 8) or ((b and 0xFF) shl 16) or ((a and 0xFF) shl 24)

    /**
     * Two 16-bit unorm values, u in the low half. For example u = 0.5, v = 1.0 gives 0xFFFF8000.
     */
    fun packUV(u: Float, v: Float): Int = unorm16(u) or (unorm16(v) shl 16)

    private fun unorm16(value: Float): Int = Math.round(value.coerceIn(0f, 1f) * 65535f)

    /**
     * Writes one record. [model] is copied, so the caller may reuse it; only the first 12 entries
     * of [uvData] are read. Glint boxes go to the glint stream, everything else to the normal one.
     */
    @JvmStatic
    fun record(
        model: Matrix4f,
        uvData: IntArray,
        region: TextureRegion,
        blockLight: Int,
        skyLight: Int,
        tint: Int,
        overlay: Int,
        lightingFlags: Int,
        gm00: Float,
        gm01: Float,
        gm10: Float,
        gm11: Float,
        gm30: Float,
        gm31: Float,
        layer: EntityRenderLayer,
    ) {
        val ptr = (if (layer == EntityRenderLayer.GLINT) glint else normal).next()
        model.getToAddress(ptr)
        for (i in 0 until 12) {
            InstancedWriteUtil.putInt(ptr + 64 + i * 4L, uvData[i])
        }
        val layerSize = region.layerSize.toFloat()
        InstancedWriteUtil.putFloat(ptr + 112, region.x / layerSize)
        InstancedWriteUtil.putFloat(ptr + 116, region.y / layerSize)
        InstancedWriteUtil.putFloat(ptr + 120, region.width / layerSize)
        InstancedWriteUtil.putFloat(ptr + 124, region.height / layerSize)
        InstancedWriteUtil.putInt(ptr + 128, region.layer)
        InstancedWriteUtil.putInt(ptr + 132, blockLight)
        InstancedWriteUtil.putInt(ptr + 136, skyLight)
        InstancedWriteUtil.putInt(ptr + 140, tint)
        InstancedWriteUtil.putInt(ptr + 144, overlay)
        InstancedWriteUtil.putFloat(ptr + 148, gm00)
        InstancedWriteUtil.putFloat(ptr + 152, gm01)
        InstancedWriteUtil.putFloat(ptr + 156, gm10)
        InstancedWriteUtil.putFloat(ptr + 160, gm11)
        InstancedWriteUtil.putFloat(ptr + 164, gm30)
        InstancedWriteUtil.putFloat(ptr + 168, gm31)
        InstancedWriteUtil.putInt(ptr + 172, lightingFlags)
    }

    /**
     * Empties both streams and keeps their memory for the next frame.
     */
    fun clear() {
        normal.count = 0
        glint.count = 0
    }

    /**
     * Frees both streams. Recording afterwards allocates them again.
     */
    fun destroy() {
        normal.free()
        glint.free()
    }

    private class InstanceStream {
        var address: Long = MemoryUtil.NULL
        var count = 0
        private var capacity = 0

        /**
         * Address of the next free record. A full stream is reallocated at twice its size, which
         * keeps the records already written and may move them.
         */
        fun next(): Long {
            if (count == capacity) {
                capacity = if (capacity == 0) INITIAL_RECORDS else capacity * 2
                address = MemoryUtil.nmemRealloc(address, capacity.toLong() * RECORD_BYTES)
            }
            return address + (count++).toLong() * RECORD_BYTES
        }

        fun free() {
            MemoryUtil.nmemFree(address)
            address = MemoryUtil.NULL
            count = 0
            capacity = 0
        }
    }
}
