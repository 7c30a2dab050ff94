package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import kotlin.jvm.JvmStatic
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.Format
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice

@Suppress("unused")
object GraphiteInterop {
    fun initialize() {
        GraphiteRenderer.initialize()
    }

    fun isActive(): Boolean {
        return GraphiteRuntime.active
    }

    fun beginFrame() {
        GraphiteRenderer.beginFrame()
    }

    fun endFrame() {
        GraphiteRenderer.endFrame()
    }

    fun setVsync(enabled: Boolean) {
        // Makes sure the GraphiteVK instance exists before vsync is changed.
        initialize()
        GraphiteVK.setVsync(enabled)
    }

    @JvmStatic
    fun isRecording(): Boolean = GraphiteRenderer.isRecording()

    @JvmStatic
    fun device(): VkDevice = RawHandles.vkDevice(GraphiteVK.device)

    @JvmStatic
    fun allocator(): Long = GraphiteVK.allocator

    @JvmStatic
    fun isPushDescriptorsSupported(): Boolean = GraphiteVK.supportsPushDescriptors

    fun isMultiDrawSupported(): Boolean {
        return true
    }

    fun maxMultiDrawCount(): Int {
        // Falls back to 1 when the device reports no multi-draw limit.
        return GraphiteVK.physicalDevice.properties.maxMultiDrawCount ?: 1
    }

    @JvmStatic
    fun commandBuffer(): VkCommandBuffer? {
        // Null whenever FrameManager has no current command buffer.
        return FrameManager.currentCommandBuffer?.let(RawHandles::vkCommandBuffer)
    }

    @JvmStatic
    fun swapchainColorView(): Long = FrameManager.currentColorViewHandle ?: 0L

    @JvmStatic
    fun swapchainDepthView(): Long = GraphiteVK.depthImageView.let(RawHandles::imageView)

    @JvmStatic
    fun swapchainWidth(): Int = GraphiteVK.swapchain.extent.width

    @JvmStatic
    fun swapchainHeight(): Int = GraphiteVK.swapchain.extent.height

    @JvmStatic
    fun swapchainColorFormat(): Int {
        // Only the two 8-bit UNORM swapchain formats are mapped. Any other format reports
        // VK_FORMAT_UNDEFINED, so callers must handle that value.
        return when (GraphiteVK.swapchain.format.format) {
            Format.B8G8R8A8_UNorm -> VK_FORMAT_B8G8R8A8_UNORM
            Format.R8G8B8A8_UNorm -> VK_FORMAT_R8G8B8A8_UNORM

            else -> VK_FORMAT_UNDEFINED
        }
    }

    @JvmStatic
    fun defaultDepthFormat(): Int {
        // Depth formats outside these three also report VK_FORMAT_UNDEFINED.
        return when (GraphiteVK.depthFormat) {
            Format.D32_SFloat -> VK_FORMAT_D32_SFLOAT
            Format.D24_UNorm_S8_UInt -> VK_FORMAT_D24_UNORM_S8_UINT
            Format.D32_SFloat_S8_UInt -> VK_FORMAT_D32_SFLOAT_S8_UINT

            else -> VK_FORMAT_UNDEFINED
        }
    }

    @JvmStatic
    fun prepareSwapchainAttachmentsForRendering() {
        // Attachments are transitioned only while a frame is recording. Outside a frame this does
        // nothing.
        if (GraphiteRenderer.isRecording()) {
            FrameManager.transitionAttachmentsForRendering()
        }
    }
}
