package gg.quavitia.graphite.buffers

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.FrameManager
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.BufferConfig
import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.types.flags.BufferUsageFlags
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/**
 * A persistently mapped host-visible buffer.
 *
 * A resizable, host-mapped GPU buffer.
 *
 * Appending keeps the existing contents when the buffer has to grow; uploads replace them.
 * Replaced allocations are released through the frame manager once they are no longer in use.
 */
class GpuBuffer(
    private val usage: BufferUsageFlags,
    private val initialCapacity: Long = DEFAULT_CAPACITY,
    private val memoryUsage: MemoryUsage = MemoryUsage.HostRandom,
) : AutoCloseable {
    private var buffer: Buffer? = null
    private var capacity: Long = 0
    private var writePosition: Long = 0
    private var mappedMemory: ByteBuffer? = null

    /**
     * The current Vulkan buffer handle.
     */
    val handle: Buffer
        get() = buffer ?: throw IllegalArgumentException("Buffer has not been allocated.")

    /**
     * Copies [source] to the start of this buffer.
     */
    public fun upload(source: ByteBuffer, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }

        // An empty upload keeps the current allocation and only marks the buffer empty.
        // An empty upload only clears the logical contents. Nothing is allocated, so handle still
        // throws if no upload has happened before.
        if (byteCount == 0) {
            writePosition = 0
            return
        }

        // Uploads replace contents, so nothing is copied when the buffer grows.
        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        write(source, byteCount, 0)
        writePosition = byteCount.toLong()
    }

    /**
     * Copies native memory to the start of this buffer.
     */
    public fun upload(sourceAddress: Long, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        require(sourceAddress != MemoryUtil.NULL || byteCount == 0) { "sourceAddress must not be NULL." }

        if (byteCount == 0) {
            writePosition = 0
            return
        }

        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        write(sourceAddress, byteCount, 0)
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
        require(firstAddress != MemoryUtil.NULL || firstByteCount == 0) { "firstAddress must not be NULL." }
        require(secondAddress != MemoryUtil.NULL || secondByteCount == 0) { "secondAddress must not be NULL." }

        // Summed as Long before comparing and allocating.
        val totalBytes = firstByteCount.toLong() + secondByteCount
        if (totalBytes == 0L) {
            writePosition = 0
            return
        }

        ensureCapacity(totalBytes, preserveExisting = false)
        if (firstByteCount > 0) write(firstAddress, firstByteCount, 0)
        // The second block starts right after the first. For example, 100 and 40 bytes put it at
        // offset 100 and end at 140.
        // The second range starts immediately after the first.
        if (secondByteCount > 0) write(secondAddress, secondByteCount, firstByteCount.toLong())
        writePosition = totalBytes
    }

    fun uploadSplit(
        firstAddress: Long,
        firstByteCount: Int,
        secondAddress: Long,
        secondByteCount: Int,
        thirdAddress: Long,
        thirdByteCount: Int,
    ) {
        require(firstByteCount >= 0 && secondByteCount >= 0 && thirdByteCount >= 0) { "byte counts must be >= 0." }
        require(firstAddress != MemoryUtil.NULL || firstByteCount == 0) { "firstAddress must not be NULL." }
        require(secondAddress != MemoryUtil.NULL || secondByteCount == 0) { "secondAddress must not be NULL." }
        require(thirdAddress != MemoryUtil.NULL || thirdByteCount == 0) { "thirdAddress must not be NULL." }

        // Summed as Long before comparing and allocating.
        val totalBytes = firstByteCount.toLong() + secondByteCount + thirdByteCount
        if (totalBytes == 0L) {
            writePosition = 0
            return
        }

        ensureCapacity(totalBytes, preserveExisting = false)
        if (firstByteCount > 0) write(firstAddress, firstByteCount, 0)
        if (secondByteCount > 0) write(secondAddress, secondByteCount, firstByteCount.toLong())
        if (thirdByteCount > 0) write(thirdAddress, thirdByteCount, firstByteCount.toLong() + secondByteCount)
        writePosition = totalBytes
    }

    /**
     * Appends [source], preserving existing contents.
     *
     * @return The byte offset at which the data was written.
     */
    public fun append(source: ByteBuffer, byteCount: Int): Long {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        // A zero-length append allocates nothing and returns the current end.
        if (byteCount == 0) return writePosition

        val offset = writePosition
        val required = offset + byteCount
        // Earlier appends are kept only when there are some. For example, with 200 bytes written,
        // a 100-byte append lands at 200 and requires 300.
        // Existing bytes need preserving only when something has already been written.
        ensureCapacity(required, preserveExisting = offset > 0)
        write(source, byteCount, offset)
        writePosition = required
        return offset
    }

    /**
     * Marks byteCount bytes as in use without writing them. Earlier contents are not kept if this
     * grows the buffer.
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
        require(destination != MemoryUtil.NULL) { "destination must not be NULL." }

        val mapped = mappedMemory ?: throw IllegalArgumentException("Buffer has not been allocated.")
        // Copying always starts at offset zero, whatever the write position.
        MemoryUtil.memCopy(MemoryUtil.memAddress(mapped), destination, byteCount.toLong())
    }

    /**
     * Reuses the current allocation when it already fits. Otherwise it creates a larger buffer and
     * memory, copies old bytes only when preserveExisting is set, and retires the old pair.
     */
    private fun ensureCapacity(required: Long, preserveExisting: Boolean) {
        // Growth happens only when nothing is allocated yet or the request exceeds the current
        // capacity. Allocations never shrink here.
        if (buffer != null && capacity >= required) return

        val previousBuffer = buffer
        val previousCapacity = capacity
        val bytesToPreserve =
            if (preserveExisting) {
                // Only bytes already written are carried over. The cap keeps the copy within the
                // old allocation.
                // Upload paths pass false because they rewrite from offset 0. Append keeps only the
                // logical bytes written so far, limited to the old capacity.
                writePosition.coerceAtMost(previousCapacity)
            } else {
                0L
            }

        val nextCapacity = nextCapacity(required)
        val nextBuffer =
            GraphiteVK.allocator.createBuffer(
                BufferConfig(nextCapacity, usage),
                memoryUsage,
            )

        // Counted as soon as it is created. The matching subtraction happens in close, deferClose
        // or the retirement callback.
        liveAllocationBytes.addAndGet(nextCapacity)

        if (bytesToPreserve > 0 && previousBuffer != null) {
            // The kept bytes are copied from the old mapping before that allocation is handed off
            // for release.
            preserveBytes(previousBuffer, nextBuffer, bytesToPreserve)
        }

        if (previousBuffer != null) {
            // The old allocation goes through the frame manager instead of being closed here, so
            // it is released only once it is no longer in use.
            retireAllocation(previousBuffer, previousCapacity)
        }

        buffer = nextBuffer
        capacity = nextCapacity
        // Mapping the whole allocation lets writes at any offset below capacity go straight into
        // it.
        // Remapped after the swap, so mappedMemory always belongs to the current memory.
        mappedMemory = nextBuffer.mappedByteBuffer(0, nextCapacity)
    }

    private fun write(
        source: ByteBuffer,
        byteCount: Int,
        offset: Long,
    ) {
        // ByteBuffer indices are Int, so the end of the write must fit in an Int even though
        // capacity is a Long.
        require(offset + byteCount <= Int.MAX_VALUE) { "Buffer offset must fit within a JVM ByteBuffer." }

        val start = offset.toInt()
        val mapped = mappedMemory ?: throw IllegalArgumentException("Buffer has not been allocated.")
        // With enough bytes remaining, copying starts at the source's position. Otherwise view()
        // copies from index zero. The absolute put never moves the source's position.
        if (source.remaining() >= byteCount) {
            mapped.put(start, source, source.position(), byteCount)
        } else {
            mapped.put(start, view(source, byteCount), 0, byteCount)
        }
    }

    private fun write(
        sourceAddress: Long,
        byteCount: Int,
        offset: Long,
    ) {
        require(offset + byteCount <= Int.MAX_VALUE) { "Buffer offset must fit within a JVM ByteBuffer." }

        val mapped = mappedMemory ?: throw IllegalArgumentException("Buffer has not been allocated.")
        MemoryUtil.memCopy(
            sourceAddress,
            MemoryUtil.memAddress(mapped) + offset,
            byteCount.toLong(),
        )
    }

    private fun nextCapacity(required: Long): Long {
        // Capacity doubles from at least DEFAULT_CAPACITY. For example, a required 600000 bytes
        // gives 262144, then 524288, then 1048576.
        var value = initialCapacity.coerceAtLeast(DEFAULT_CAPACITY)
        while (value < required) {
            value = value shl 1
        }
        return value
    }

    private fun preserveBytes(
        previousBuffer: Buffer,
        nextBuffer: Buffer,
        byteCount: Long,
    ) {
        require(byteCount <= Int.MAX_VALUE) { "Preserved range must fit within a JVM ByteBuffer." }

        val source = previousBuffer.mappedByteBuffer(0, byteCount)
        val destination = nextBuffer.mappedByteBuffer(0, byteCount)
        MemoryUtil.memCopy(
            MemoryUtil.memAddress(source),
            MemoryUtil.memAddress(destination),
            byteCount,
        )
    }

    override fun close() {
        val closingBuffer = buffer
        if (closingBuffer != null) {
            closingBuffer.close()
        }
        // Capacity is zero after the first close, so a repeated close subtracts nothing.
        if (capacity > 0) {
            liveAllocationBytes.addAndGet(-capacity)
        }
        buffer = null
        mappedMemory = null
        capacity = 0
        writePosition = 0
    }

    /**
     * Fields are cleared now so the next write allocates afresh, while the old allocation is
     * released later through the frame manager.
     */
    fun deferClose() {
        val closingBuffer = buffer ?: return
        val closingCapacity = capacity
        buffer = null
        mappedMemory = null
        capacity = 0
        writePosition = 0
        FrameManager.deferResourceRelease {
            closingBuffer.close()
            liveAllocationBytes.addAndGet(-closingCapacity)
        }
    }

    private fun retireAllocation(
        buffer: Buffer,
        bytes: Long,
    ) {
        FrameManager.deferResourceRelease {
            buffer.close()
            liveAllocationBytes.addAndGet(-bytes)
        }
    }

    companion object {
        const val DEFAULT_CAPACITY: Long = 256L * 1024L
        /**
         * Shared by all instances. It includes retired allocations still waiting to be released.
         */
        private val liveAllocationBytes = AtomicLong()

        val liveBytes: Long
            get() = liveAllocationBytes.get()

        /**
         * Returns a view of [byteCount] bytes of [source], starting at its position, or at zero
         * when fewer than [byteCount] bytes remain.
         */
        fun view(
            source: ByteBuffer,
            byteCount: Int,
        ): ByteBuffer {
            val duplicate = source.duplicate()
            // When the source has enough bytes remaining, they are taken from its position.
            // Otherwise the bytes come from index 0 and the position is ignored. For example, with
            // position 10, limit 10 and byteCount 8, bytes 0 to 7 are used.
            if (duplicate.remaining() >= byteCount) {
                duplicate.limit(duplicate.position() + byteCount)
            } else {
                // The fallback reads from index zero, so the whole buffer must hold byteCount
                // bytes.
                require(duplicate.capacity() >= byteCount) { "Source buffer does not contain $byteCount bytes." }
                duplicate.clear()
                duplicate.limit(byteCount)
            }
            // Working on a duplicate leaves the source's position and limit untouched.
            return duplicate.slice()
        }
    }
}
