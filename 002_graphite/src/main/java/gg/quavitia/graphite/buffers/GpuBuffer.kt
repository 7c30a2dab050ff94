package gg.quavitia.graphite.buffers

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.FrameManager
import java.nio.ByteBuffer
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.BufferConfig
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.types.flags.BufferUsageFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.system.MemoryUtil.memAddress
import org.lwjgl.system.MemoryUtil.memAlloc
import org.lwjgl.system.MemoryUtil.memCopy
import org.lwjgl.system.MemoryUtil.memFree

/**
 * A persistently mapped host-visible buffer.
 */
public class GpuBuffer(
    private val usage: BufferUsageFlags,
    private val initialCapacity: Long = 256 * 1024
) : AutoCloseable {
    private var buffer: Buffer? = null
    private var memory: DeviceMemory? = null
    private var capacity: Long = 0
    private var writePosition: Long = 0
    private var mappedMemory: ByteBuffer? = null
    private val retiredAllocations = mutableListOf<RetiredAllocation>()

    /**
     * The current Vulkan buffer handle.
     */
    public val handle: Buffer
        get() = requireNotNull(buffer) { "Buffer has not been allocated." }

    /**
     * Copies [source] to the start of this buffer.
     */
    public fun upload(source: ByteBuffer, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        // An empty upload only clears the logical contents. Nothing is allocated, so handle still
        // throws if no upload has happened before.
        if (byteCount == 0) {
            writePosition = 0
            return
        }

        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        write(source, byteCount, offset = 0)
        writePosition = byteCount.toLong()
    }

    /**
     * Copies native memory to the start of this buffer.
     */
    public fun upload(sourceAddress: Long, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        require(sourceAddress != NULL || byteCount == 0) { "sourceAddress must not be NULL." }
        if (byteCount == 0) {
            writePosition = 0
            return
        }

        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        write(sourceAddress, byteCount, offset = 0)
        writePosition = byteCount.toLong()
    }

    /**
     * Copies two native byte ranges back-to-back.
     */
    public fun uploadSplit(
        firstAddress: Long,
        firstByteCount: Int,
        secondAddress: Long,
        secondByteCount: Int
    ) {
        require(firstByteCount >= 0 && secondByteCount >= 0) { "byte counts must be >= 0." }
        require(firstAddress != NULL || firstByteCount == 0) { "firstAddress must not be NULL." }
        require(secondAddress != NULL || secondByteCount == 0) { "secondAddress must not be NULL." }

        val byteCount = firstByteCount + secondByteCount
        if (byteCount == 0) {
            writePosition = 0
            return
        }

        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        if (firstByteCount > 0) write(firstAddress, firstByteCount, offset = 0)
        // The second range starts immediately after the first.
        if (secondByteCount > 0) write(secondAddress, secondByteCount, offset = firstByteCount.toLong())
        writePosition = byteCount.toLong()
    }

    /**
     * Appends [source], preserving existing contents.
     *
     * @return The byte offset at which the data was written.
     */
    public fun append(source: ByteBuffer, byteCount: Int): Long {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) return writePosition

        val offset = writePosition
        val required = offset + byteCount
        // Existing bytes need preserving only when something has already been written.
        ensureCapacity(required, preserveExisting = offset > 0)
        write(source, byteCount, offset)
        writePosition = required
        return offset
    }

    /**
     * Reserves [byteCount] bytes without uploading.
     */
    public fun allocate(byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount > 0) {
            ensureCapacity(byteCount.toLong(), preserveExisting = false)
        }
        // Contents are left as they were; only the logical size changes.
        writePosition = byteCount.toLong()
    }

    /**
     * Resets the logical write position without touching Vulkan memory.
     */
    public fun reset() {
        writePosition = 0
    }

    /**
     * Copies [byteCount] bytes from this buffer to a native destination.
     */
    public fun read(destination: Long, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        require(destination != NULL) { "destination must not be NULL." }
        val mapped = requireNotNull(mappedMemory) { "Buffer has not been allocated." }
        // A duplicate is used so the mapped buffer's position and limit stay untouched. The read
        // ignores writePosition.
        val duplicate = mapped.duplicate()

        duplicate.position(0)
        duplicate.limit(byteCount)
        val source = duplicate.slice()
        memCopy(memAddress(source), destination, byteCount.toLong())
    }

    /**
     * Reuses the current allocation when it already fits. Otherwise it creates a larger buffer and
     * memory, copies old bytes only when preserveExisting is set, and retires the old pair.
     */
    private fun ensureCapacity(required: Long, preserveExisting: Boolean) {
        if (buffer != null && capacity >= required) return

        val previousBuffer = buffer
        val previousMemory = memory
        val previousCapacity = capacity
        // Upload paths pass false because they rewrite from offset 0. Append keeps only the
        // logical bytes written so far, limited to the old capacity.
        val bytesToPreserve = if (preserveExisting) writePosition.coerceAtMost(previousCapacity) else 0L
        val nextCapacity = nextCapacity(required)

        val nextBuffer = GraphiteVK.device.createBuffer(BufferConfig(nextCapacity, usage))
        val requirements = nextBuffer.memoryRequirements()
        val memoryType = GraphiteVK.device.findMemoryType(
            typeBits = requirements.memoryTypeBits,
            desiredProperties = MemoryPropertyFlags.hostVisible + MemoryPropertyFlags.hostCoherent,
            undesiredProperties = MemoryPropertyFlags.hostCached
        )
        val nextMemory = GraphiteVK.device.allocateMemory(requirements.size, memoryType)
        nextBuffer.bindMemory(nextMemory)

        if (bytesToPreserve > 0L && previousBuffer != null && previousMemory != null) {
            preserveBytes(previousMemory, nextMemory, bytesToPreserve)
        }

        // The old buffer is not closed immediately, because commands already recorded may still
        // reference it. While a frame is recording, release is handed to FrameManager; otherwise
        // the pair is kept until close().
        if (previousBuffer != null && previousMemory != null) {
            retireAllocation(previousBuffer, previousMemory)
        } else {
            previousBuffer?.close()
            previousMemory?.close()
        }

        buffer = nextBuffer
        memory = nextMemory
        capacity = nextCapacity
        // Remapped after the swap, so mappedMemory always belongs to the current memory.
        mappedMemory = nextMemory.mapPersistent(offset = 0, size = nextCapacity)
    }

    private fun write(source: ByteBuffer, byteCount: Int, offset: Long) {
        val input = view(source, byteCount)
        // ByteBuffer indices are Int, so the end of the written range must fit in Int.
        require(offset + byteCount <= Int.MAX_VALUE) { "Buffer offset must fit within a JVM ByteBuffer." }
        val start = offset.toInt()

        val mapped = requireNotNull(mappedMemory) { "Buffer has not been allocated." }
        val duplicate = mapped.duplicate()
        duplicate.position(start)
        duplicate.limit(start + byteCount)
        duplicate.put(input)
    }

    private fun write(sourceAddress: Long, byteCount: Int, offset: Long) {
        require(offset + byteCount <= Int.MAX_VALUE) { "Buffer offset must fit within a JVM ByteBuffer." }
        val mapped = requireNotNull(mappedMemory) { "Buffer has not been allocated." }
        memCopy(sourceAddress, memAddress(mapped) + offset, byteCount.toLong())
    }

    private fun nextCapacity(required: Long): Long {
        // The floor is 256 KiB, then doubling. For example, with the default start and 600000
        // required bytes, 262144 becomes 524288, then 1048576.
        var value = initialCapacity.coerceAtLeast(256 * 1024)
        while (value < required) value = value shl 1
        return value
    }

    private fun preserveBytes(previousMemory: DeviceMemory, nextMemory: DeviceMemory, byteCount: Long) {
        require(byteCount <= Int.MAX_VALUE) { "Preserved range must fit within a JVM ByteBuffer." }
        // Bytes are staged through a temporary native buffer because each map block exposes only
        // one memory at a time.
        val temporary = memAlloc(byteCount.toInt())
        try {
            previousMemory.map(offset = 0, size = byteCount) { source ->
                temporary.clear()
                temporary.put(source)
                temporary.flip()
            }

            nextMemory.map(offset = 0, size = byteCount) { destination ->
                destination.clear()
                destination.put(temporary.duplicate())
            }
        } finally {
            // Freed even if a mapping fails.
            memFree(temporary)
        }
    }

    override fun close() {
        buffer?.close()
        memory?.close()
        // Only allocations retired outside recording are closed here.
        retiredAllocations.forEach(RetiredAllocation::close)
        retiredAllocations.clear()
        buffer = null
        memory = null
        mappedMemory = null
        capacity = 0
        writePosition = 0
    }

    private fun retireAllocation(buffer: Buffer, memory: DeviceMemory) {
        val allocation = RetiredAllocation(buffer, memory)
        if (FrameManager.isRecording) {
            FrameManager.deferResourceRelease(allocation)
        } else {
            retiredAllocations += allocation
        }
    }

    private data class RetiredAllocation(
        val buffer: Buffer,
        val memory: DeviceMemory
    ) : AutoCloseable {
        override fun close() {
            buffer.close()
            memory.close()
        }
    }

    public companion object {
        public fun view(source: ByteBuffer, byteCount: Int): ByteBuffer {
            val duplicate = source.duplicate()
            // When the source has enough bytes remaining, they are taken from its position.
            // Otherwise the bytes come from index 0 and the position is ignored. For example, with
            // position 10, limit 10 and byteCount 8, bytes 0 to 7 are used.
            if (duplicate.remaining() >= byteCount) {
                duplicate.limit(duplicate.position() + byteCount)
            } else {
                require(duplicate.capacity() >= byteCount) { "Source buffer does not contain $byteCount bytes." }
                duplicate.clear()
                duplicate.limit(byteCount)
            }
            return duplicate.slice()
        }
    }
}
