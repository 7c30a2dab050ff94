package gg.quavitia.graphite.render.entity

import org.lwjgl.system.MemoryUtil

/**
 * Unchecked native write: ptr must address at least 4 writable bytes.
 *
 * ptr must address writable native memory with room for the value's four bytes.
 */
internal object InstancedWriteUtil {
    @Suppress("NOTHING_TO_INLINE")
    inline fun putFloat(
        ptr: Long,
        value: Float,
    ) {
        MemoryUtil.memPutFloat(ptr, value)
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun putInt(
        ptr: Long,
        value: Int,
    ) {
        MemoryUtil.memPutInt(ptr, value)
    }
}
