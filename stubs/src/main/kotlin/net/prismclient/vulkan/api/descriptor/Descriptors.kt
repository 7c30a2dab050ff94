// Stand-in for the descriptor and sampler types of the Vulkan wrapper net.prismclient.vulkan.api
// (not served). The LogicalDevice creates, allocates and updates them.
package net.prismclient.vulkan.api.descriptor

import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import org.lwjgl.vulkan.VK10.*

enum class DescriptorType(internal val vk: Int) {
    CombinedImageSampler(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER),
    StorageBuffer(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER),
}

class DescriptorPoolSize(val type: DescriptorType, val descriptorCount: Int)

class DescriptorPoolConfig(val maxSets: Int, val poolSizes: List<DescriptorPoolSize>)

class DescriptorPool internal constructor(private val device: LogicalDevice, internal val handle: Long) : AutoCloseable {
    /**
     * Returns every set allocated from the pool.
     */
    fun reset() {
        checkVulkanResult(vkResetDescriptorPool(device.handle, handle, 0), "Resetting descriptor pool")
    }

    override fun close() {
        vkDestroyDescriptorPool(device.handle, handle, null)
    }
}

/**
 * One descriptor at [binding].
 */
class DescriptorSetLayoutBinding(val binding: Int, val type: DescriptorType, val stageFlags: ShaderStageFlags)

class DescriptorSetLayoutConfig(val bindings: List<DescriptorSetLayoutBinding>)

class DescriptorSetLayout internal constructor(private val device: LogicalDevice, internal val handle: Long) : AutoCloseable {
    override fun close() {
        vkDestroyDescriptorSetLayout(device.handle, handle, null)
    }
}

class DescriptorSetAllocation(val layout: DescriptorSetLayout)

class DescriptorSet internal constructor(internal val handle: Long)

class ImageDescriptorInfo(val imageView: ImageView, val imageLayout: ImageLayout, val sampler: Sampler)

class BufferDescriptorInfo(val buffer: Buffer, val offset: Long, val range: Long)

sealed class DescriptorSetWrite {
    abstract val dstSet: DescriptorSet
    abstract val dstBinding: Int
    abstract val descriptorType: DescriptorType

    class ImageWrite(
        override val dstSet: DescriptorSet,
        override val dstBinding: Int,
        override val descriptorType: DescriptorType,
        val imageInfos: List<ImageDescriptorInfo>,
    ) : DescriptorSetWrite()

    class BufferWrite(
        override val dstSet: DescriptorSet,
        override val dstBinding: Int,
        override val descriptorType: DescriptorType,
        val bufferInfos: List<BufferDescriptorInfo>,
    ) : DescriptorSetWrite()
}

enum class Filter(internal val vk: Int) {
    Nearest(VK_FILTER_NEAREST),
    Linear(VK_FILTER_LINEAR),
}

enum class SamplerMipmapMode(internal val vk: Int) {
    Nearest(VK_SAMPLER_MIPMAP_MODE_NEAREST),
    Linear(VK_SAMPLER_MIPMAP_MODE_LINEAR),
}

enum class SamplerAddressMode(internal val vk: Int) {
    Repeat(VK_SAMPLER_ADDRESS_MODE_REPEAT),
    ClampToEdge(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE),
}

/**
 * No anisotropy or depth compare; the level of detail runs from 0 to [maxLod].
 */
class SamplerConfig(
    val magFilter: Filter,
    val minFilter: Filter,
    val mipmapMode: SamplerMipmapMode,
    val addressModeU: SamplerAddressMode,
    val addressModeV: SamplerAddressMode,
    val addressModeW: SamplerAddressMode,
    val maxLod: Float,
)

class Sampler internal constructor(internal val handle: Long)
