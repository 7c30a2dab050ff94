package gg.quavitia.graphite.buffers

import java.nio.ByteBuffer
import net.prismclient.vulkan.api.types.flags.BufferUsageFlags

/**
 * An arena that packs variable-size uploads into large GPU buffers.
 */
public class GpuBufferArena(
    private val usage: BufferUsageFlags,
    private val pageBytes: Long
) {
    private val pages = mutableListOf<Page>()
    private var currentPageIndex = 0

    /**
     * Rewinds all pages; previously returned offsets become invalid.
     */
    public fun reset() {
        currentPageIndex = 0
        pages.forEach { page ->
            page.usedBytes = 0
            page.buffer.reset()
        }
    }

    /**
     * Copies [source] and returns its location in the arena.
     */
    public fun append(source: ByteBuffer, byteCount: Int): Allocation {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) {
            // An empty append still gets a valid location, creating the page if needed.
            val page = currentPage(0)
            return Allocation(page.buffer, page.usedBytes)
        }

        var page = currentPage(byteCount)
        // An upload that does not fit moves to the next page. The space left on the previous page
        // stays unused until reset.
        if (page.usedBytes + byteCount > page.capacityBytes) {
            currentPageIndex++
            page = currentPage(byteCount)
        }

        val offset = page.usedBytes
        page.buffer.append(source, byteCount)
        // Tracked alongside the GpuBuffer write position, so the page-full check needs no query.
        page.usedBytes += byteCount
        return Allocation(page.buffer, offset)
    }

    private fun currentPage(requiredBytes: Int): Page {
        while (pages.size <= currentPageIndex) {
            pages += Page(GpuBuffer(usage, initialCapacity = pageCapacity(requiredBytes)), pageCapacity(requiredBytes))
        }

        var page = pages[currentPageIndex]
        val requiredCapacity = pageCapacity(requiredBytes)
        // A reused page that is too small for this upload is closed and replaced by a larger one.
        if (page.capacityBytes < requiredCapacity) {
            page.buffer.close()
            page = Page(GpuBuffer(usage, initialCapacity = requiredCapacity), requiredCapacity)
            pages[currentPageIndex] = page
        }
        return page
    }

    private fun pageCapacity(requiredBytes: Int): Long {
        // Same sizing as GpuBuffer: at least 256 KiB, doubled until one upload fits.
        var capacity = pageBytes.coerceAtLeast(256 * 1024)
        while (capacity < requiredBytes) capacity = capacity shl 1
        return capacity
    }

    /**
     * A location in one [GpuBuffer].
     */
    public data class Allocation(
        public val buffer: GpuBuffer,
        public val offset: Long
    )

    private data class Page(
        val buffer: GpuBuffer,
        val capacityBytes: Long,
        var usedBytes: Long = 0
    )
}
