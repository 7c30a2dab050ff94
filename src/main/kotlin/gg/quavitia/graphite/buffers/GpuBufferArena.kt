package gg.quavitia.graphite.buffers

import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.types.flags.BufferUsageFlags
import java.nio.ByteBuffer

/**
 * An arena that packs variable-size uploads into large GPU buffers.
 *
 * A list of upload-memory pages that data is appended to in order.
 *
 * [reset] releases trailing unused pages and marks the remaining pages unused.
 */
internal class GpuBufferArena(
    private val usage: BufferUsageFlags,
    private val pageBytes: Long,
) {
    private val pages = arrayListOf<Page>()
    private var currentPageIndex = 0
    /**
     * Every append returns this same object. The next call overwrites it, so read buffer and
     * offset before appending again.
     */
    private val scratchAllocation = Allocation()

    /**
     * Rewinds all pages; previously returned offsets become invalid.
     */
    fun reset() {
        // Pages after the last one with data are released. For example, with five pages and index
        // 2 the last used, pages 3 and 4 go and three remain.
        val usedPageCount = pages.indexOfLast { it.usedBytes > 0L } + 1
        while (pages.size > usedPageCount) {
            pages.removeLast().buffer.deferClose()
        }

        currentPageIndex = 0
        pages.forEach {
            it.usedBytes = 0L
            // The buffer's write position is reset together with usedBytes so the two stay equal.
            it.buffer.reset()
        }
    }

    /**
     * Copies [source] and returns its location in the arena.
     */
    fun append(
        source: ByteBuffer,
        byteCount: Int,
    ): Allocation {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) {
            // A zero-length append reports the current end of the page without advancing it.
            // An empty append still gets a valid location, creating the page if needed.
            val page = currentPage(requiredBytes = 0)
            return scratchAllocation.set(page.buffer, page.usedBytes)
        }

        var page = currentPage(requiredBytes = byteCount)
        // An allocation never spans pages. When it does not fit, the rest of the current page
        // stays unused.
        // An upload that does not fit moves to the next page. The space left on the previous page
        // stays unused until reset.
        if (page.usedBytes + byteCount > page.capacityBytes) {
            currentPageIndex++
            page = currentPage(requiredBytes = byteCount)
        }

        val offset = page.usedBytes
        // The page buffer's write position follows usedBytes, so offset is where these bytes land.
        page.buffer.append(source, byteCount)
        // Tracked alongside the GpuBuffer write position, so the page-full check needs no query.
        page.usedBytes += byteCount
        return scratchAllocation.set(page.buffer, offset)
    }

    private fun currentPage(requiredBytes: Int): Page {
        while (pages.size <= currentPageIndex) {
            pages +=
                Page(
                    buffer =
                        GpuBuffer(
                            usage = usage,
                            initialCapacity = pageCapacity(requiredBytes),
                            memoryUsage = MemoryUsage.Upload,
                        ),
                    capacityBytes = pageCapacity(requiredBytes),
                )
        }

        var page = pages[currentPageIndex]
        val requiredCapacity = pageCapacity(requiredBytes)
        // A page too small for one large request is replaced by a bigger one, and the old page is
        // released through deferClose.
        if (page.capacityBytes < requiredCapacity) {
            page.buffer.deferClose()
            page =
                Page(
                    buffer =
                        GpuBuffer(
                            usage = usage,
                            initialCapacity = requiredCapacity,
                            memoryUsage = MemoryUsage.Upload,
                        ),
                    capacityBytes = requiredCapacity,
                )
            pages[currentPageIndex] = page
        }

        return page
    }

    private fun pageCapacity(requiredBytes: Int): Long {
        // Same sizing as GpuBuffer: at least 256 KiB, doubled until one upload fits.
        // For example, pageBytes of 256 KiB and a 300000-byte request give a 524288-byte page.
        var capacity = pageBytes.coerceAtLeast(GpuBuffer.DEFAULT_CAPACITY)
        while (capacity < requiredBytes) {
            capacity = capacity shl 1
        }
        return capacity
    }

    /**
     * A location in one [GpuBuffer].
     */
    internal class Allocation {
        lateinit var buffer: GpuBuffer
            private set
        var offset: Long = 0L
            private set

        fun set(
            buffer: GpuBuffer,
            offset: Long,
        ): Allocation {
            this.buffer = buffer
            this.offset = offset
            return this
        }
    }

    private data class Page(
        val buffer: GpuBuffer,
        val capacityBytes: Long,
        var usedBytes: Long = 0L,
    )

    /**
     * Sums page capacities, not the bytes in use.
     */
    val allocatedBytes: Long
        get() = pages.sumOf(Page::capacityBytes)
}
