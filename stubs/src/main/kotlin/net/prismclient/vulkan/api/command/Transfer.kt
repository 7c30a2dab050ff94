// Stand-in for the barrier, copy and descriptor-binding commands of the Vulkan wrapper
// net.prismclient.vulkan.api (not served).
package net.prismclient.vulkan.api.command

import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.pipeline.PipelineLayout
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.BufferImageCopy
import net.prismclient.vulkan.api.types.transfer.ImageBlit
import net.prismclient.vulkan.api.types.transfer.ImageCopy
import net.prismclient.vulkan.api.types.transfer.write
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkBufferImageCopy
import org.lwjgl.vulkan.VkImageBlit
import org.lwjgl.vulkan.VkImageCopy
import org.lwjgl.vulkan.VkImageMemoryBarrier

/**
 * An image a barrier or copy can name: a created [Image] or a swapchain image.
 */
interface BarrierImage {
    val handle: Long
}

class ImageBarrier(
    val image: BarrierImage,
    val oldLayout: ImageLayout,
    val newLayout: ImageLayout,
    val srcStageMask: PipelineStageMask,
    val dstStageMask: PipelineStageMask,
    val srcAccessMask: AccessMask,
    val dstAccessMask: AccessMask,
    val subresourceRange: ImageSubresourceRange,
)

/**
 * One vkCmdPipelineBarrier over all [imageBarriers], with their stage masks combined. No queue
 * family ownership is transferred.
 */
fun CommandRecorder.pipelineBarrier(imageBarriers: List<ImageBarrier>) {
    MemoryStack.stackPush().use { stack ->
        val barriers = VkImageMemoryBarrier.calloc(imageBarriers.size, stack)
        imageBarriers.forEachIndexed { index, barrier ->
            barriers[index]
                .`sType$Default`()
                .srcAccessMask(barrier.srcAccessMask.bits)
                .dstAccessMask(barrier.dstAccessMask.bits)
                .oldLayout(barrier.oldLayout.vk)
                .newLayout(barrier.newLayout.vk)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(barrier.image.handle)
                .subresourceRange(barrier.subresourceRange::write)
        }
        val srcStages = imageBarriers.fold(0) { stages, barrier -> stages or barrier.srcStageMask.bits }
        val dstStages = imageBarriers.fold(0) { stages, barrier -> stages or barrier.dstStageMask.bits }
        vkCmdPipelineBarrier(handle, srcStages, dstStages, 0, null, null, barriers)
    }
}

fun CommandRecorder.copyBufferToImage(srcBuffer: Buffer, dstImage: Image, dstLayout: ImageLayout, regions: List<BufferImageCopy>) {
    MemoryStack.stackPush().use { stack ->
        val copies = VkBufferImageCopy.calloc(regions.size, stack)
        regions.forEachIndexed { index, region ->
            copies[index]
                .imageSubresource(region.imageSubresource::write)
                .imageOffset(region.imageOffset::write)
                .imageExtent(region.imageExtent::write)
        }
        vkCmdCopyBufferToImage(handle, srcBuffer.handle, dstImage.handle, dstLayout.vk, copies)
    }
}

fun copyImage(
    recorder: CommandRecorder,
    srcImage: BarrierImage,
    srcLayout: ImageLayout,
    dstImage: BarrierImage,
    dstLayout: ImageLayout,
    regions: List<ImageCopy>,
) {
    MemoryStack.stackPush().use { stack ->
        val copies = VkImageCopy.calloc(regions.size, stack)
        regions.forEachIndexed { index, region ->
            copies[index]
                .srcSubresource(region.source::write)
                .dstSubresource(region.destination::write)
                .extent(region.extent::write)
        }
        vkCmdCopyImage(recorder.handle, srcImage.handle, srcLayout.vk, dstImage.handle, dstLayout.vk, copies)
    }
}

/**
 * Scales with nearest filtering, which every blittable format supports.
 */
fun blitImage(
    recorder: CommandRecorder,
    srcImage: BarrierImage,
    srcLayout: ImageLayout,
    dstImage: BarrierImage,
    dstLayout: ImageLayout,
    regions: List<ImageBlit>,
) {
    MemoryStack.stackPush().use { stack ->
        val blits = VkImageBlit.calloc(regions.size, stack)
        regions.forEachIndexed { index, region ->
            blits[index]
                .srcSubresource(region.source::write)
                .dstSubresource(region.destination::write)
            region.sourceRange.first.write(blits[index].srcOffsets(0))
            region.sourceRange.second.write(blits[index].srcOffsets(1))
            region.destinationRange.first.write(blits[index].dstOffsets(0))
            region.destinationRange.second.write(blits[index].dstOffsets(1))
        }
        vkCmdBlitImage(recorder.handle, srcImage.handle, srcLayout.vk, dstImage.handle, dstLayout.vk, blits, VK_FILTER_NEAREST)
    }
}

fun CommandRecorder.bindDescriptorSets(pipelineLayout: PipelineLayout, descriptorSets: List<DescriptorSet>, firstSet: Int = 0) {
    vkCmdBindDescriptorSets(
        handle,
        VK_PIPELINE_BIND_POINT_GRAPHICS,
        pipelineLayout.handle,
        firstSet,
        LongArray(descriptorSets.size) { descriptorSets[it].handle },
        null,
    )
}
