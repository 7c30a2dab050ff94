package gg.quavitia.graphite.render.entity

import org.lwjgl.system.MemoryUtil

object InstancedWriteUtil {

    /**
     * Unchecked native write: ptr must address at least 4 writable bytes.
     */
    fun putFloat(ptr: Long, value: Float) {
        MemoryUtil.memPutFloat(ptr, value)
    }

    fun putInt(ptr: Long, value: Int) {
        MemoryUtil.memPutInt(ptr, value)
    }
}
