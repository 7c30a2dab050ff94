// Stand-in for net.prismclient.vulkan.api.device.LogicalDevice from the Vulkan wrapper the mod
// imports (not served): the VkDevice and the objects created on it.
package net.prismclient.vulkan.api.device

import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.descriptor.SamplerConfig
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.memory.MemoryAllocator
import net.prismclient.vulkan.api.pipeline.PipelineCache
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.TimelineSemaphore
import net.prismclient.vulkan.api.types.flags.CommandPoolFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import java.nio.LongBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.util.vma.Vma.vmaCreateAllocator
import org.lwjgl.util.vma.VmaAllocatorCreateInfo
import org.lwjgl.util.vma.VmaVulkanFunctions
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK12.VK_SEMAPHORE_TYPE_TIMELINE
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorBufferInfo
import org.lwjgl.vulkan.VkDescriptorImageInfo
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkImageViewCreateInfo
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkSamplerCreateInfo
import org.lwjgl.vulkan.VkSemaphoreCreateInfo
import org.lwjgl.vulkan.VkSemaphoreTypeCreateInfo
import org.lwjgl.vulkan.VkWriteDescriptorSet

class LogicalDevice internal constructor(
    internal val handle: VkDevice,
    internal val physicalDevice: PhysicalDevice,
    /** Dynamic rendering goes through VK_KHR_dynamic_rendering rather than Vulkan 1.3. */
    internal val dynamicRenderingKhr: Boolean,
) {
    fun queue(familyIndex: Int): Queue = MemoryStack.stackPush().use { stack ->
        val pQueue = stack.mallocPointer(1)
        vkGetDeviceQueue(handle, familyIndex, 0, pQueue)
        Queue(this, VkQueue(pQueue[0], handle), familyIndex)
    }

    fun waitIdle() {
        checkVulkanResult(vkDeviceWaitIdle(handle), "Waiting for the device to go idle")
    }

    /**
     * By default the pool lets its command buffers be reset one at a time.
     */
    fun createCommandPool(
        queueFamilyIndex: Int,
        flags: CommandPoolFlags = CommandPoolFlags.resetCommandBuffer,
    ): CommandPool = MemoryStack.stackPush().use { stack ->
        val info = VkCommandPoolCreateInfo.calloc(stack).`sType$Default`().flags(flags.bits).queueFamilyIndex(queueFamilyIndex)
        CommandPool(this, create(stack, "Creating command pool") { vkCreateCommandPool(handle, info, null, it) })
    }

    /**
     * An empty [initialData] starts an empty cache.
     */
    fun createPipelineCache(initialData: ByteArray): PipelineCache {
        val data = if (initialData.isEmpty()) null else MemoryUtil.memAlloc(initialData.size).put(initialData).flip()
        try {
            MemoryStack.stackPush().use { stack ->
                val info = VkPipelineCacheCreateInfo.calloc(stack).`sType$Default`().pInitialData(data)
                return PipelineCache(this, create(stack, "Creating pipeline cache") { vkCreatePipelineCache(handle, info, null, it) })
            }
        } finally {
            MemoryUtil.memFree(data)
        }
    }

    fun createMemoryAllocator(): MemoryAllocator = MemoryStack.stackPush().use { stack ->
        val instance = physicalDevice.instance
        val info = VmaAllocatorCreateInfo.calloc(stack)
            .physicalDevice(physicalDevice.handle)
            .device(handle)
            .instance(instance.handle)
            .pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(instance.handle, handle))
            .vulkanApiVersion(instance.config.applicationInfo.apiVersion.encoded)
        val pAllocator = stack.mallocPointer(1)
        checkVulkanResult(vmaCreateAllocator(info, pAllocator), "Creating VMA allocator")
        MemoryAllocator(pAllocator[0])
    }

    fun createImageView(image: Image, config: ImageViewConfig): ImageView = createView(image.handle, config)

    internal fun createView(image: Long, config: ImageViewConfig): ImageView = MemoryStack.stackPush().use { stack ->
        val info = VkImageViewCreateInfo.calloc(stack)
            .`sType$Default`()
            .image(image)
            .viewType(config.viewType.vk)
            .format(config.format.vk)
            .subresourceRange(config.subresourceRange::write)
        ImageView(this, create(stack, "Creating image view") { vkCreateImageView(handle, info, null, it) })
    }

    /**
     * The first memory type in [typeBits] with every desired property.
     */
    fun findMemoryType(typeBits: Int, desiredProperties: MemoryPropertyFlags): Int = MemoryStack.stackPush().use { stack ->
        val memory = VkPhysicalDeviceMemoryProperties.malloc(stack)
        vkGetPhysicalDeviceMemoryProperties(physicalDevice.handle, memory)
        (0 until memory.memoryTypeCount()).firstOrNull {
            typeBits and (1 shl it) != 0 &&
                memory.memoryTypes(it).propertyFlags() and desiredProperties.bits == desiredProperties.bits
        } ?: throw VulkanException("No memory type in $typeBits with properties ${desiredProperties.bits}")
    }

    fun createFence(signaled: Boolean = false): Fence = MemoryStack.stackPush().use { stack ->
        val info = VkFenceCreateInfo.calloc(stack).`sType$Default`().flags(if (signaled) VK_FENCE_CREATE_SIGNALED_BIT else 0)
        Fence(this, create(stack, "Creating fence") { vkCreateFence(handle, info, null, it) })
    }

    fun createBinarySemaphore(): BinarySemaphore = MemoryStack.stackPush().use { stack ->
        val info = VkSemaphoreCreateInfo.calloc(stack).`sType$Default`()
        BinarySemaphore(this, create(stack, "Creating semaphore") { vkCreateSemaphore(handle, info, null, it) })
    }

    fun createTimelineSemaphore(initialValue: Long): TimelineSemaphore = MemoryStack.stackPush().use { stack ->
        val type = VkSemaphoreTypeCreateInfo.calloc(stack)
            .`sType$Default`()
            .semaphoreType(VK_SEMAPHORE_TYPE_TIMELINE)
            .initialValue(initialValue)
        val info = VkSemaphoreCreateInfo.calloc(stack).`sType$Default`().pNext(type.address())
        TimelineSemaphore(this, create(stack, "Creating timeline semaphore") { vkCreateSemaphore(handle, info, null, it) })
    }

    fun createDescriptorPool(config: DescriptorPoolConfig): DescriptorPool = MemoryStack.stackPush().use { stack ->
        val sizes = VkDescriptorPoolSize.calloc(config.poolSizes.size, stack)
        config.poolSizes.forEachIndexed { index, size -> sizes[index].type(size.type.vk).descriptorCount(size.descriptorCount) }
        val info = VkDescriptorPoolCreateInfo.calloc(stack).`sType$Default`().maxSets(config.maxSets).pPoolSizes(sizes)
        DescriptorPool(this, create(stack, "Creating descriptor pool") { vkCreateDescriptorPool(handle, info, null, it) })
    }

    fun createDescriptorSetLayout(config: DescriptorSetLayoutConfig): DescriptorSetLayout =
        MemoryStack.stackPush().use { stack ->
            val bindings = VkDescriptorSetLayoutBinding.calloc(config.bindings.size, stack)
            config.bindings.forEachIndexed { index, binding ->
                bindings[index]
                    .binding(binding.binding)
                    .descriptorType(binding.type.vk)
                    .descriptorCount(1)
                    .stageFlags(binding.stageFlags.bits)
            }
            val info = VkDescriptorSetLayoutCreateInfo.calloc(stack).`sType$Default`().pBindings(bindings)
            DescriptorSetLayout(this, create(stack, "Creating descriptor set layout") { vkCreateDescriptorSetLayout(handle, info, null, it) })
        }

    /**
     * Throws [net.prismclient.vulkan.api.core.VulkanResultException] when [pool] is exhausted.
     */
    fun allocateDescriptorSets(pool: DescriptorPool, vararg allocations: DescriptorSetAllocation): List<DescriptorSet> =
        MemoryStack.stackPush().use { stack ->
            val info = VkDescriptorSetAllocateInfo.calloc(stack)
                .`sType$Default`()
                .descriptorPool(pool.handle)
                .pSetLayouts(stack.longs(*LongArray(allocations.size) { allocations[it].layout.handle }))
            val sets = stack.mallocLong(allocations.size)
            checkVulkanResult(vkAllocateDescriptorSets(handle, info, sets), "Allocating descriptor sets")
            List(allocations.size) { DescriptorSet(sets[it]) }
        }

    fun updateDescriptorSets(writes: List<DescriptorSetWrite>) {
        MemoryStack.stackPush().use { stack ->
            val vkWrites = VkWriteDescriptorSet.calloc(writes.size, stack)
            writes.forEachIndexed { index, write ->
                val vkWrite = vkWrites[index]
                    .`sType$Default`()
                    .dstSet(write.dstSet.handle)
                    .dstBinding(write.dstBinding)
                    .descriptorType(write.descriptorType.vk)
                when (write) {
                    is DescriptorSetWrite.ImageWrite -> {
                        val infos = VkDescriptorImageInfo.calloc(write.imageInfos.size, stack)
                        write.imageInfos.forEachIndexed { i, info ->
                            infos[i].imageView(info.imageView.handle).imageLayout(info.imageLayout.vk).sampler(info.sampler.handle)
                        }
                        vkWrite.descriptorCount(infos.remaining()).pImageInfo(infos)
                    }
                    is DescriptorSetWrite.BufferWrite -> {
                        val infos = VkDescriptorBufferInfo.calloc(write.bufferInfos.size, stack)
                        write.bufferInfos.forEachIndexed { i, info ->
                            infos[i].buffer(info.buffer.handle).offset(info.offset).range(info.range)
                        }
                        vkWrite.descriptorCount(infos.remaining()).pBufferInfo(infos)
                    }
                }
            }
            vkUpdateDescriptorSets(handle, vkWrites, null)
        }
    }

    fun createSampler(config: SamplerConfig): Sampler = MemoryStack.stackPush().use { stack ->
        val info = VkSamplerCreateInfo.calloc(stack)
            .`sType$Default`()
            .magFilter(config.magFilter.vk)
            .minFilter(config.minFilter.vk)
            .mipmapMode(config.mipmapMode.vk)
            .addressModeU(config.addressModeU.vk)
            .addressModeV(config.addressModeV.vk)
            .addressModeW(config.addressModeW.vk)
            .maxAnisotropy(1f)
            .minLod(0f)
            .maxLod(config.maxLod)
            .borderColor(VK_BORDER_COLOR_FLOAT_TRANSPARENT_BLACK)
        Sampler(create(stack, "Creating sampler") { vkCreateSampler(handle, info, null, it) })
    }

    /**
     * Runs a vkCreate* call that writes one handle and returns that handle.
     */
    internal inline fun create(stack: MemoryStack, message: String, call: (LongBuffer) -> Int): Long {
        val pHandle = stack.mallocLong(1)
        checkVulkanResult(call(pHandle), message)
        return pHandle[0]
    }
}
