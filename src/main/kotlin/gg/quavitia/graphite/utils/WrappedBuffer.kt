/*
 * Pairs a direct ByteBuffer with its native address so floats can be written at raw byte offsets;
 * the size-only constructor allocates zeroed native memory.
 */
package gg.quavitia.graphite.utils

import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil

class WrappedBuffer(
    val buffer: ByteBuffer,
    val ptr: Long = MemoryUtil.memAddress0(buffer)) {

    constructor(size: Int) : this(MemoryUtil.memCalloc(size))

    /**
     * The index counts bytes, not floats.
     */
    fun putFloat(index: Int, value: Float) {
        MemoryUtil.memPutFloat(ptr + index, value)
    }

    /** Writes a 4x4 identity matrix of floats at the start of the buffer. */
    fun id() {
        repeat(16) {
            MemoryUtil.memPutFloat(ptr + it * 4L, 0.0f)
        }
        MemoryUtil.memPutFloat(ptr, 1.0f)
        // Diagonal entry i is float i*5, byte offset i*20.
        MemoryUtil.memPutFloat(ptr + 1 * 5 * 4L, 1.0f)
        MemoryUtil.memPutFloat(ptr + 2 * 5 * 4L, 1.0f)
        MemoryUtil.memPutFloat(ptr + 3 * 5 * 4L, 1.0f)
    }
}
