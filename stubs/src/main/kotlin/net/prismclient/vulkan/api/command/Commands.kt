// Stand-in for the command types of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// command pools, primary command buffers and the recorder returned by begin().
package net.prismclient.vulkan.api.command

import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.rendering.RenderingInfo
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.geometry.Rect2D
import net.prismclient.vulkan.api.types.geometry.Viewport
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.KHRDynamicRendering.vkCmdBeginRenderingKHR
import org.lwjgl.vulkan.KHRDynamicRendering.vkCmdEndRenderingKHR
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK13.vkCmdBeginRendering
import org.lwjgl.vulkan.VK13.vkCmdEndRendering
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkRect2D
import org.lwjgl.vulkan.VkViewport

class CommandPool internal constructor(internal val device: LogicalDevice, internal val handle: Long) {
    fun allocatePrimary(): CommandBuffer = MemoryStack.stackPush().use { stack ->
        val info = VkCommandBufferAllocateInfo.calloc(stack)
            .`sType$Default`()
            .commandPool(handle)
            .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
            .commandBufferCount(1)
        val pBuffer = stack.mallocPointer(1)
        checkVulkanResult(vkAllocateCommandBuffers(device.handle, info, pBuffer), "Allocating command buffer")
        CommandBuffer(this, VkCommandBuffer(pBuffer[0], device.handle))
    }
}

class CommandBuffer internal constructor(private val pool: CommandPool, val handle: VkCommandBuffer) : AutoCloseable {
    internal val device: LogicalDevice
        get() = pool.device

    fun reset() {
        checkVulkanResult(vkResetCommandBuffer(handle, 0), "Resetting command buffer")
    }

    fun begin(): CommandRecorder = MemoryStack.stackPush().use { stack ->
        val info = VkCommandBufferBeginInfo.calloc(stack).`sType$Default`()
        checkVulkanResult(vkBeginCommandBuffer(handle, info), "Beginning command buffer")
        CommandRecorder(this)
    }

    override fun close() {
        vkFreeCommandBuffers(pool.device.handle, pool.handle, handle)
    }
}

class CommandRecorder internal constructor(internal val commandBuffer: CommandBuffer) {
    val handle: VkCommandBuffer
        get() = commandBuffer.handle

    fun end(): CommandBuffer {
        checkVulkanResult(vkEndCommandBuffer(handle), "Ending command buffer")
        return commandBuffer
    }

    fun bindVertexBuffer(binding: Int, buffer: Buffer, offset: Long = 0) {
        vkCmdBindVertexBuffers(handle, binding, longArrayOf(buffer.handle), longArrayOf(offset))
    }

    fun bindIndexBuffer(buffer: Buffer, offset: Long, indexType: IndexType) {
        vkCmdBindIndexBuffer(handle, buffer.handle, offset, indexType.vk)
    }

    fun draw(vertexCount: Int, firstVertex: Int = 0) {
        vkCmdDraw(handle, vertexCount, 1, firstVertex, 0)
    }

    fun drawIndexed(indexCount: Int, instanceCount: Int = 1) {
        vkCmdDrawIndexed(handle, indexCount, instanceCount, 0, 0, 0)
    }

    fun setViewport(viewport: Viewport) {
        MemoryStack.stackPush().use { stack ->
            val viewports = VkViewport.calloc(1, stack)
            viewports[0]
                .x(viewport.x)
                .y(viewport.y)
                .width(viewport.width)
                .height(viewport.height)
                .minDepth(0f)
                .maxDepth(1f)
            vkCmdSetViewport(handle, 0, viewports)
        }
    }

    fun setScissor(scissor: Rect2D) {
        MemoryStack.stackPush().use { stack ->
            val scissors = VkRect2D.calloc(1, stack)
            scissors[0].offset().set(scissor.offset.x, scissor.offset.y)
            scissors[0].extent().set(scissor.extent.width, scissor.extent.height)
            vkCmdSetScissor(handle, 0, scissors)
        }
    }

    fun setLineWidth(width: Float) {
        vkCmdSetLineWidth(handle, width)
    }

    fun setDepthBias(constantFactor: Float, clamp: Float, slopeFactor: Float) {
        vkCmdSetDepthBias(handle, constantFactor, clamp, slopeFactor)
    }

    fun beginRendering(info: RenderingInfo) {
        MemoryStack.stackPush().use { stack ->
            val vkInfo = info.toVk(stack)
            if (commandBuffer.device.dynamicRenderingKhr) vkCmdBeginRenderingKHR(handle, vkInfo) else vkCmdBeginRendering(handle, vkInfo)
        }
    }

    fun endRendering() {
        if (commandBuffer.device.dynamicRenderingKhr) vkCmdEndRenderingKHR(handle) else vkCmdEndRendering(handle)
    }
}
