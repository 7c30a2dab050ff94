// Stand-in for net.prismclient.vulkan.api.memory.MemoryAllocator from the Vulkan wrapper the mod
// imports (not served): a real VMA allocator, whose handle other code uses with LWJGL's Vma directly.
package net.prismclient.vulkan.api.memory

import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import org.lwjgl.system.MemoryStack
import org.lwjgl.util.vma.Vma.*
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.util.vma.VmaAllocationInfo
import org.lwjgl.util.vma.VmaTotalStatistics
import org.lwjgl.vulkan.VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT

/**
 * Host-visible usages are persistently mapped and coherent, so writes need no flush.
 */
enum class MemoryUsage(internal val vmaUsage: Int, internal val vmaFlags: Int, internal val requiredFlags: Int) {
    GpuOnly(VMA_MEMORY_USAGE_AUTO_PREFER_DEVICE, 0, 0),
    Upload(
        VMA_MEMORY_USAGE_AUTO,
        VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT or VMA_ALLOCATION_CREATE_MAPPED_BIT,
        VK_MEMORY_PROPERTY_HOST_COHERENT_BIT,
    ),
    HostRandom(
        VMA_MEMORY_USAGE_AUTO,
        VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT or VMA_ALLOCATION_CREATE_MAPPED_BIT,
        VK_MEMORY_PROPERTY_HOST_COHERENT_BIT,
    ),
}

/**
 * Totals over every VMA memory block and allocation.
 */
class AllocatorStatistics internal constructor(
    private val allocationBytes: Long,
    private val allocationCount: Int,
    private val blockBytes: Long,
    private val blockCount: Int,
) {
    fun getAllocationBytes(): Long = allocationBytes

    fun getAllocationCount(): Int = allocationCount

    fun getBlockBytes(): Long = blockBytes

    fun getBlockCount(): Int = blockCount
}

class MemoryAllocator internal constructor(val handle: Long) {
    fun createBuffer(config: BufferConfig, memoryUsage: MemoryUsage): Buffer = MemoryStack.stackPush().use { stack ->
        val pBuffer = stack.mallocLong(1)
        val pAllocation = stack.mallocPointer(1)
        val info = VmaAllocationInfo.malloc(stack)
        checkVulkanResult(
            vmaCreateBuffer(handle, config.createInfo(stack), allocationInfo(stack, memoryUsage), pBuffer, pAllocation, info),
            "Creating VMA buffer",
        )
        Buffer(this, pBuffer[0], config.size, pAllocation[0], info.pMappedData())
    }

    fun createImage(config: ImageConfig, memoryUsage: MemoryUsage): Image = MemoryStack.stackPush().use { stack ->
        val pImage = stack.mallocLong(1)
        val pAllocation = stack.mallocPointer(1)
        checkVulkanResult(
            vmaCreateImage(handle, config.createInfo(stack), allocationInfo(stack, memoryUsage), pImage, pAllocation, null),
            "Creating VMA image",
        )
        Image(this, pImage[0], pAllocation[0])
    }

    fun statistics(): AllocatorStatistics = MemoryStack.stackPush().use { stack ->
        val stats = VmaTotalStatistics.malloc(stack)
        vmaCalculateStatistics(handle, stats)
        val total = stats.total().statistics()
        AllocatorStatistics(total.allocationBytes(), total.allocationCount(), total.blockBytes(), total.blockCount())
    }

    private fun allocationInfo(stack: MemoryStack, memoryUsage: MemoryUsage) =
        VmaAllocationCreateInfo.calloc(stack)
            .usage(memoryUsage.vmaUsage)
            .flags(memoryUsage.vmaFlags)
            .requiredFlags(memoryUsage.requiredFlags)
}
