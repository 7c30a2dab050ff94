/*
 * Groups world buffer allocations into VMA pools that last for one begin/end span. begin opens a
 * Scope. poolFor asks VMA which memory type suits a buffer and returns a pool for that type,
 * creating the pool on first use. end hands the scope to FrameManager so its pools are destroyed
 * later through close. When no scope is open, poolFor returns VK_NULL_HANDLE.
 */
package gg.quavitia.graphite.memory

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.FrameManager

import net.prismclient.vulkan.api.internal.vk.checkVulkanResult

import org.lwjgl.system.MemoryStack
import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.util.vma.VmaPoolCreateInfo
import org.lwjgl.vulkan.VK10.VK_NULL_HANDLE
import org.lwjgl.vulkan.VkBufferCreateInfo

object WorldMemoryScope {

    private var active: Scope? = null

    @JvmStatic
    fun begin() {
        // Calling begin twice without end throws IllegalStateException. Calling end without begin
        // simply returns.
        check(active == null) { "A world memory scope is already active." }
        active = Scope()
    }

    @JvmStatic
    fun poolFor(bufferInfo: VkBufferCreateInfo, allocationInfo: VmaAllocationCreateInfo): Long =
        active?.poolFor(bufferInfo, allocationInfo) ?: VK_NULL_HANDLE

    @JvmStatic
    fun end() {
        val scope = active ?: return
        // The field is cleared before the release is deferred, so a new begin can start at once
        // while the old pools wait.
        active = null
        FrameManager.deferResourceRelease(scope)
    }

    private class Scope : AutoCloseable {

        private val pools = mutableMapOf<Int, Long>()

        fun poolFor(bufferInfo: VkBufferCreateInfo, allocationInfo: VmaAllocationCreateInfo): Long {
            MemoryStack.stackPush().use { stack ->
                val memoryType = stack.mallocInt(1)
                checkVulkanResult(
                    Vma.vmaFindMemoryTypeIndexForBufferInfo(
                        GraphiteVK.allocator.handle, bufferInfo, allocationInfo, memoryType
                    ),
                    "Finding VMA memory type for world buffer"
                )

                // One pool per memory type, created lazily.
                return pools.getOrPut(memoryType[0]) { createPool(stack, memoryType[0]) }
            }
        }

        private fun createPool(stack: MemoryStack, memoryType: Int): Long {
            val info = VmaPoolCreateInfo.calloc(stack)
                .memoryTypeIndex(memoryType)

            val pool = stack.mallocPointer(1)
            checkVulkanResult(
                Vma.vmaCreatePool(GraphiteVK.allocator.handle, info, pool),
                "Creating VMA pool for world buffers"
            )
            return pool[0]
        }

        override fun close() {
            // Destroys every pool this scope created. Clearing the map makes a second close do
            // nothing.
            pools.values.forEach { Vma.vmaDestroyPool(GraphiteVK.allocator.handle, it) }
            pools.clear()
        }
    }
}
