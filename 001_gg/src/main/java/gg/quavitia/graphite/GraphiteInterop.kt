package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.memory.WorldMemoryScope
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.Renderer

import kotlin.jvm.JvmStatic

import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.Format

import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.vulkan.VK
import org.lwjgl.vulkan.VK12
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice

/**
 * Interop entrypoints exposing the renderer's frame and Vulkan state as static methods.
 */
object GraphiteInterop {

    @JvmStatic fun device(): VkDevice = RawHandles.vkDevice(GraphiteVK.device)
    @JvmStatic fun allocator(): Long = GraphiteVK.allocator.handle
    @JvmStatic fun beginWorldMemoryScope() = WorldMemoryScope.begin()
    @JvmStatic fun worldMemoryPoolFor(bufferInfo: VkBufferCreateInfo, allocationInfo: VmaAllocationCreateInfo): Long =
        WorldMemoryScope.poolFor(bufferInfo, allocationInfo)
    @JvmStatic fun endWorldMemoryScope() = WorldMemoryScope.end()

    @JvmStatic
    fun isPushDescriptorsSupported(): Boolean = GraphiteVK.supportsPushDescriptors

    @JvmStatic
    fun isMultiDrawSupported(): Boolean = GraphiteVK.supportsMultiDraw

    @JvmStatic
    fun isMultiDrawIndirectSupported(): Boolean = GraphiteVK.supportsMultiDrawIndirect

    /**
     * Falls back to 1 when the property is null, so callers can still issue one draw at a time.
     */
    @JvmStatic
    fun maxMultiDrawCount(): Int = GraphiteVK.physicalDevice.properties.maxMultiDrawCount ?: 1

    @JvmStatic
    fun useDynamicRenderingExtension(): Boolean = GraphiteVK.usesDynamicRenderingExtension

    /**
     * Null whenever FrameManager has no current command buffer.
     */
    @JvmStatic fun commandBuffer(): VkCommandBuffer? = FrameManager.getCurrentCommandBuffer()?.let(RawHandles::vkCommandBuffer)
    /**
     * 0L (VK_NULL_HANDLE) when there is no current color view.
     */
    @JvmStatic fun swapchainColorView(): Long = FrameManager.getCurrentColorViewHandle() ?: 0L
    @JvmStatic fun swapchainDepthView(): Long = RawHandles.imageView(GraphiteVK.depthImageView)
    @JvmStatic fun swapchainWidth(): Int = GraphiteVK.swapchain.extent.width
    @JvmStatic fun swapchainHeight(): Int = GraphiteVK.swapchain.extent.height
    /**
     * Returns raw VkFormat enum values for callers outside the wrapper types. Any other format
     * maps to 0, VK_FORMAT_UNDEFINED.
     */
    @JvmStatic fun swapchainColorFormat(): Int = when (GraphiteVK.swapchain.format.format) {
        Format.B8G8R8A8_UNorm -> 44 // VK_FORMAT_B8G8R8A8_UNORM
        Format.R8G8B8A8_UNorm -> 37 // VK_FORMAT_R8G8B8A8_UNORM
        else -> 0
    }
    /**
     * Raw VkFormat values. For example, D32_SFloat is 126 and D32_SFloat_S8_UInt is 130. Unlisted
     * formats return 0.
     */
    @JvmStatic fun defaultDepthFormat(): Int = when (GraphiteVK.depthFormat) {
        Format.D24_UNorm_S8_UInt -> 129 // DO NOT CHANGE
        Format.D32_SFloat -> 126
        Format.D32_SFloat_S8_UInt -> 130
        else -> 0
    }

    @JvmStatic fun vkInstanceAddress(): Long = RawHandles.vkInstance(GraphiteVK.instance).address()
    @JvmStatic fun vkPhysicalDeviceAddress(): Long = RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice).address()
    @JvmStatic fun vkDeviceAddress(): Long = RawHandles.vkDevice(GraphiteVK.device).address()
    @JvmStatic fun vkGraphicsQueueAddress(): Long = RawHandles.vkQueue(GraphiteVK.graphicsQueue).address()
    @JvmStatic fun graphicsQueueFamilyIndex(): Int = GraphiteVK.graphicsFamily.index
    /**
     * Loader entry points come from LWJGL's function provider, so an external renderer can resolve
     * its own Vulkan functions.
     */
    @JvmStatic fun vkGetInstanceProcAddr(): Long = VK.getFunctionProvider().getFunctionAddress("vkGetInstanceProcAddr")
    @JvmStatic fun vkGetDeviceProcAddr(): Long = VK.getFunctionProvider().getFunctionAddress("vkGetDeviceProcAddr")
    /**
     * A fixed constant, not queried from the device.
     */
    @JvmStatic fun vkApiVersion(): Int = VK12.VK_API_VERSION_1_2

    @JvmStatic fun currentMainColorImageHandle(): Long = FrameManager.getCurrentMainColorImage()?.let { RawHandles.image(it) } ?: 0L
    @JvmStatic fun swapchainHandle(): Long = RawHandles.swapchain(GraphiteVK.swapchain)

    @JvmStatic
    fun flushForExternalRenderer(): Boolean = FrameManager.flushForExternalRenderer()

    /**
     * The action runs while the graphics queue lock is held, so it cannot overlap other
     * submissions guarded by the same lock.
     */
    @JvmStatic
    fun withGraphicsQueueLock(action: Runnable) {
        GraphiteQueue.withQueueLock(GraphiteVK.graphicsQueue, action)
    }


    /**
     * Does nothing outside a recorded frame. Main rendering is ended before the transition so that
     * the transition happens outside the active rendering.
     */
    @JvmStatic
    fun prepareSwapchainAttachmentsForRendering() {
        if (GraphiteRenderer.isRecording()) {
            FrameManager.endMainRendering()
            FrameManager.transitionAttachmentsForRendering()
        }
    }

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

    @JvmStatic fun deferResourceRelease(action: Runnable) {
        FrameManager.deferResourceRelease(action::run)
    }

    /**
     * initialize() runs first so the Vulkan state exists. An unchanged value returns early and
     * schedules no swapchain rebuild.
     */
    fun setVsync(enabled: Boolean) {
        initialize()
        if (GraphiteRuntime.vsync == enabled) return
        GraphiteRuntime.vsync = enabled
        Renderer.scheduleSwapChainUpdate()
    }
}
