// Stand-in for the flag types of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// bit sets over Vulkan's own flag bits, with only the bits the mod uses.
package net.prismclient.vulkan.api.types.flags

import org.lwjgl.vulkan.VK10.*

@JvmInline
value class ImageAspect(internal val bits: Int) {
    operator fun plus(other: ImageAspect) = ImageAspect(bits or other.bits)

    companion object {
        val color = ImageAspect(VK_IMAGE_ASPECT_COLOR_BIT)
        val depth = ImageAspect(VK_IMAGE_ASPECT_DEPTH_BIT)
        val stencil = ImageAspect(VK_IMAGE_ASPECT_STENCIL_BIT)
    }
}

@JvmInline
value class PipelineStageMask(internal val bits: Int) {
    operator fun plus(other: PipelineStageMask) = PipelineStageMask(bits or other.bits)

    companion object {
        val topOfPipe = PipelineStageMask(VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT)
        val fragmentShader = PipelineStageMask(VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT)
        val earlyFragmentTests = PipelineStageMask(VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT)
        val lateFragmentTests = PipelineStageMask(VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT)
        val colorAttachmentOutput = PipelineStageMask(VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT)
        val computeShader = PipelineStageMask(VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT)
        val transfer = PipelineStageMask(VK_PIPELINE_STAGE_TRANSFER_BIT)
        val bottomOfPipe = PipelineStageMask(VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT)
        val allGraphics = PipelineStageMask(VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT)
        val allCommands = PipelineStageMask(VK_PIPELINE_STAGE_ALL_COMMANDS_BIT)
    }
}

@JvmInline
value class AccessMask(internal val bits: Int) {
    operator fun plus(other: AccessMask) = AccessMask(bits or other.bits)

    companion object {
        val none = AccessMask(0)
        val shaderRead = AccessMask(VK_ACCESS_SHADER_READ_BIT)
        val shaderWrite = AccessMask(VK_ACCESS_SHADER_WRITE_BIT)
        val colorAttachmentRead = AccessMask(VK_ACCESS_COLOR_ATTACHMENT_READ_BIT)
        val colorAttachmentWrite = AccessMask(VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
        val depthStencilAttachmentRead = AccessMask(VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT)
        val depthStencilAttachmentWrite = AccessMask(VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT)
        val transferRead = AccessMask(VK_ACCESS_TRANSFER_READ_BIT)
        val transferWrite = AccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
    }
}

@JvmInline
value class ImageUsage(internal val bits: Int) {
    operator fun plus(other: ImageUsage) = ImageUsage(bits or other.bits)

    companion object {
        val none = ImageUsage(0)
        val transferSource = ImageUsage(VK_IMAGE_USAGE_TRANSFER_SRC_BIT)
        val transferDestination = ImageUsage(VK_IMAGE_USAGE_TRANSFER_DST_BIT)
        val sampled = ImageUsage(VK_IMAGE_USAGE_SAMPLED_BIT)
        val storage = ImageUsage(VK_IMAGE_USAGE_STORAGE_BIT)
        val colorAttachment = ImageUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
        val depthStencilAttachment = ImageUsage(VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT)
        val transientAttachment = ImageUsage(VK_IMAGE_USAGE_TRANSIENT_ATTACHMENT_BIT)
        val inputAttachment = ImageUsage(VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT)
    }
}

@JvmInline
value class BufferUsageFlags(internal val bits: Int)

/**
 * The single buffer usage bits, each a [BufferUsageFlags].
 */
object BufferUsage {
    val transferSource = BufferUsageFlags(VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
    val transferDestination = BufferUsageFlags(VK_BUFFER_USAGE_TRANSFER_DST_BIT)
    val storageBuffer = BufferUsageFlags(VK_BUFFER_USAGE_STORAGE_BUFFER_BIT)
    val indexBuffer = BufferUsageFlags(VK_BUFFER_USAGE_INDEX_BUFFER_BIT)
    val vertexBuffer = BufferUsageFlags(VK_BUFFER_USAGE_VERTEX_BUFFER_BIT)
}

@JvmInline
value class CommandPoolFlags(internal val bits: Int) {
    operator fun plus(other: CommandPoolFlags) = CommandPoolFlags(bits or other.bits)

    companion object {
        val transient = CommandPoolFlags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT)
        val resetCommandBuffer = CommandPoolFlags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
    }
}

@JvmInline
value class MemoryPropertyFlags(internal val bits: Int) {
    operator fun plus(other: MemoryPropertyFlags) = MemoryPropertyFlags(bits or other.bits)

    companion object {
        val deviceLocal = MemoryPropertyFlags(VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT)
        val hostVisible = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT)
        val hostCoherent = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_COHERENT_BIT)
        val hostCached = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_CACHED_BIT)
    }
}

@JvmInline
value class QueueCapability(internal val bits: Int) {
    operator fun contains(capability: QueueCapability) = (bits and capability.bits) == capability.bits

    companion object {
        val graphics = QueueCapability(VK_QUEUE_GRAPHICS_BIT)
        val transfer = QueueCapability(VK_QUEUE_TRANSFER_BIT)
    }
}
