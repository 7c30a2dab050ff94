// Stand-in for the memory types of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// VMA-backed buffers and images, image views, and their configs.
package net.prismclient.vulkan.api.memory

import net.prismclient.vulkan.api.command.BarrierImage
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.enum_.SharingMode
import net.prismclient.vulkan.api.types.flags.BufferUsageFlags
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.write
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.util.vma.Vma.vmaDestroyBuffer
import org.lwjgl.util.vma.Vma.vmaDestroyImage
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkImageCreateInfo

class BufferConfig(val size: Long, val usage: BufferUsageFlags)

internal fun BufferConfig.createInfo(stack: MemoryStack): VkBufferCreateInfo =
    VkBufferCreateInfo.calloc(stack).`sType$Default`().size(size).usage(usage.bits).sharingMode(VK_SHARING_MODE_EXCLUSIVE)

/**
 * A 2D image with optimal tiling and one sample. [queueFamilyIndices] matter only for concurrent
 * sharing.
 */
class ImageConfig(
    val imageType: ImageType,
    val format: Format,
    val extent: Extent3D,
    val mipLevels: Int = 1,
    val arrayLayers: Int = 1,
    val usage: ImageUsage,
    val sharingMode: SharingMode = SharingMode.Exclusive,
    val queueFamilyIndices: List<Int> = emptyList(),
)

internal fun ImageConfig.createInfo(stack: MemoryStack): VkImageCreateInfo {
    val info = VkImageCreateInfo.calloc(stack)
        .`sType$Default`()
        .imageType(imageType.vk)
        .format(format.vk)
        .extent(extent::write)
        .mipLevels(mipLevels)
        .arrayLayers(arrayLayers)
        .samples(VK_SAMPLE_COUNT_1_BIT)
        .tiling(VK_IMAGE_TILING_OPTIMAL)
        .usage(usage.bits)
        .sharingMode(sharingMode.vk)
        .initialLayout(ImageLayout.Undefined.vk)
    if (sharingMode == SharingMode.Concurrent) info.pQueueFamilyIndices(stack.ints(*queueFamilyIndices.toIntArray()))
    return info
}

class ImageViewConfig(val viewType: ImageViewType, val format: Format, val subresourceRange: ImageSubresourceRange)

/**
 * A VMA buffer; host-visible ones stay mapped at [mappedAddress].
 */
class Buffer internal constructor(
    private val allocator: MemoryAllocator,
    internal val handle: Long,
    val size: Long,
    private val allocation: Long,
    private val mappedAddress: Long,
) : AutoCloseable {
    fun mappedByteBuffer(offset: Long, size: Long): ByteBuffer = MemoryUtil.memByteBuffer(mappedAddress + offset, size.toInt())

    override fun close() {
        vmaDestroyBuffer(allocator.handle, handle, allocation)
    }
}

class Image internal constructor(
    private val allocator: MemoryAllocator,
    override val handle: Long,
    private val allocation: Long,
) : BarrierImage, AutoCloseable {
    override fun close() {
        vmaDestroyImage(allocator.handle, handle, allocation)
    }
}

class ImageView internal constructor(private val device: LogicalDevice, internal val handle: Long) : AutoCloseable {
    override fun close() {
        vkDestroyImageView(device.handle, handle, null)
    }
}
