/*
 * Exposes renderer and Vulkan state as static methods that mostly forward to GraphiteVK,
 * FrameManager, GraphiteRenderer, WorldMemoryScope and GraphiteQueue. Wrapper objects become raw
 * handles or native addresses through RawHandles, and wrapper format enums are mapped back to raw
 * Vulkan format integers. Per-frame values come from FrameManager's current frame and fall back to
 * null or 0 when it has none. Device-level values come straight from GraphiteVK.
 */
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
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice

/**
 * Interop entrypoints exposing the renderer's frame and Vulkan state as static methods.
 */
@Suppress("unused")
object GraphiteInterop {

    @JvmStatic
    fun isRecording(): Boolean = GraphiteRenderer.isRecording()

    @JvmStatic fun device(): VkDevice = RawHandles.vkDevice(GraphiteVK.device)
    @JvmStatic fun allocator(): Long = GraphiteVK.allocator.handle
    /**
     * Forms a bracket: begin a scope, ask poolFor for a VMA pool handle for each buffer
     * allocation, then end the scope.
     */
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

    @JvmStatic
    fun maxMultiDrawCount(): Int {
        // Falls back to 1 when the device reports no limit, so callers get a usable count instead
        // of null.
        return GraphiteVK.physicalDevice.properties.maxMultiDrawCount ?: 1
    }

    @JvmStatic
    fun useDynamicRenderingExtension(): Boolean = GraphiteVK.usesDynamicRenderingExtension

    @JvmStatic
    fun commandBuffer(): VkCommandBuffer? {
        // Null when FrameManager has no current command buffer; otherwise the wrapper is converted
        // to LWJGL's VkCommandBuffer.
        return FrameManager.currentCommandBuffer?.let(RawHandles::vkCommandBuffer)
    }
    /**
     * 0L is the Vulkan null handle, returned when no current color view is set.
     */
    @JvmStatic
    fun swapchainColorView(): Long = FrameManager.currentColorViewHandle ?: 0L
    @JvmStatic fun swapchainDepthView(): Long = RawHandles.imageView(GraphiteVK.getDepthImageView())
    @JvmStatic fun swapchainWidth(): Int = GraphiteVK.swapchain.extent.width
    @JvmStatic fun swapchainHeight(): Int = GraphiteVK.swapchain.extent.height
    /**
     * Only the two 8-bit UNORM layouts are mapped; any other surface format reports
     * VK_FORMAT_UNDEFINED, which callers must handle.
     */
    @JvmStatic
    fun swapchainColorFormat(): Int {
        return when (GraphiteVK.swapchain.format.format) {
            Format.B8G8R8A8_UNorm -> VK_FORMAT_B8G8R8A8_UNORM
            Format.R8G8B8A8_UNorm -> VK_FORMAT_R8G8B8A8_UNORM

            else -> VK_FORMAT_UNDEFINED
        }
    }
    @JvmStatic
    fun defaultDepthFormat(): Int {
        return when (GraphiteVK.depthFormat) {
            Format.D32_SFloat -> VK_FORMAT_D32_SFLOAT
            Format.D24_UNorm_S8_UInt -> VK_FORMAT_D24_UNORM_S8_UINT
            Format.D32_SFloat_S8_UInt -> VK_FORMAT_D32_SFLOAT_S8_UINT

            else -> VK_FORMAT_UNDEFINED
        }
    }

    /**
     * These return native pointer values of LWJGL dispatchable handles, for code that needs
     * addresses rather than LWJGL objects.
     */
    @JvmStatic fun vkInstanceAddress(): Long = RawHandles.vkInstance(GraphiteVK.instance).address()
    @JvmStatic fun vkPhysicalDeviceAddress(): Long = RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice).address()
    @JvmStatic fun vkDeviceAddress(): Long = RawHandles.vkDevice(GraphiteVK.device).address()
    @JvmStatic fun vkGraphicsQueueAddress(): Long = RawHandles.vkQueue(GraphiteVK.graphicsQueue).address()
    @JvmStatic fun graphicsQueueFamilyIndex(): Int = GraphiteVK.graphicsFamily.index
    /**
     * Lookups use LWJGL's loaded Vulkan function provider, so external code resolves functions
     * through the same loader.
     */
    @JvmStatic fun vkGetInstanceProcAddr(): Long = VK.getFunctionProvider().getFunctionAddress("vkGetInstanceProcAddr")
    @JvmStatic fun vkGetDeviceProcAddr(): Long = VK.getFunctionProvider().getFunctionAddress("vkGetDeviceProcAddr")
    @JvmStatic fun vkApiVersion(): Int = VK12.VK_API_VERSION_1_2

    @JvmStatic fun currentMainColorImageHandle(): Long = FrameManager.currentMainColorImage?.let { RawHandles.image(it) } ?: 0L
    @JvmStatic fun swapchainHandle(): Long = RawHandles.swapchain(GraphiteVK.swapchain)

    @JvmStatic
    fun flushForExternalRenderer(): Boolean = FrameManager.flushForExternalRenderer()

    /**
     * External work runs under the same GraphiteQueue lock for the graphics queue, so it is
     * serialised with other holders of that lock.
     */
    @JvmStatic
    fun withGraphicsQueueLock(action: Runnable) {
        GraphiteQueue.withQueueLock(GraphiteVK.graphicsQueue, action)
    }


    /**
     * Main rendering must end before attachments are transitioned, because layout transitions are
     * not allowed inside an active rendering scope; outside recording, nothing happens.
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

    /**
     * action::run adapts the Java Runnable to the Kotlin function type that FrameManager expects.
     */
    @JvmStatic fun deferResourceRelease(action: Runnable) {
        FrameManager.deferResourceRelease(action::run)
    }

    /**
     * An unchanged value returns early, so only a real toggle schedules a swapchain rebuild.
     */
    fun setVsync(enabled: Boolean) {
        initialize()
        if (GraphiteRuntime.vsync == enabled) return
        GraphiteRuntime.vsync = enabled
        Renderer.scheduleSwapChainUpdate()
    }
}
