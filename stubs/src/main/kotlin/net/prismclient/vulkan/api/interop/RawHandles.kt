// Stand-in for net.prismclient.vulkan.api.interop.RawHandles from the Vulkan wrapper the mod
// imports (not served): the raw Vulkan handles behind the wrapper's objects.
package net.prismclient.vulkan.api.interop

import net.prismclient.vulkan.api.command.BarrierImage
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.PhysicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.instance.VulkanInstance
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.presentation.Swapchain
import net.prismclient.vulkan.api.sync.Semaphore
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkInstance
import org.lwjgl.vulkan.VkPhysicalDevice
import org.lwjgl.vulkan.VkQueue

object RawHandles {
    fun vkInstance(instance: VulkanInstance): VkInstance = instance.handle

    fun vkPhysicalDevice(physicalDevice: PhysicalDevice): VkPhysicalDevice = physicalDevice.handle

    fun vkDevice(device: LogicalDevice): VkDevice = device.handle

    fun vkQueue(queue: Queue): VkQueue = queue.handle

    fun vkCommandBuffer(commandBuffer: CommandBuffer): VkCommandBuffer = commandBuffer.handle

    fun imageView(view: ImageView): Long = view.handle

    fun image(image: BarrierImage): Long = image.handle

    fun sampler(sampler: Sampler): Long = sampler.handle

    fun swapchain(swapchain: Swapchain): Long = swapchain.handle

    fun semaphore(semaphore: Semaphore): Long = semaphore.handle

    fun buffer(buffer: Buffer): Long = buffer.handle
}
