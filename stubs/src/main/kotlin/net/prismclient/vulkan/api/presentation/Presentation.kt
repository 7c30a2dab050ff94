// Stand-in for the presentation types of the Vulkan wrapper net.prismclient.vulkan.api (not
// served): the SDL window surface, swapchain negotiation against the surface's capabilities,
// acquire and present.
package net.prismclient.vulkan.api.presentation

import net.prismclient.vulkan.api.command.BarrierImage
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.PhysicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.device.QueueFamily
import net.prismclient.vulkan.api.instance.VulkanInstance
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.sdl.SDLError.SDL_GetError
import org.lwjgl.sdl.SDLVulkan.SDL_Vulkan_CreateSurface
import org.lwjgl.sdl.SDLVulkan.SDL_Vulkan_GetInstanceExtensions
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.KHRSurface.*
import org.lwjgl.vulkan.KHRSwapchain.*
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkPresentInfoKHR
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR
import org.lwjgl.vulkan.VkSurfaceFormatKHR
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR

open class Surface internal constructor(internal val handle: Long)

class SdlSurface internal constructor(handle: Long) : Surface(handle) {
    companion object {
        /**
         * The instance extensions SDL needs for its surfaces. SDL's video subsystem must be up.
         */
        fun requiredInstanceExtensions(): List<String> {
            val names = SDL_Vulkan_GetInstanceExtensions() ?: throw VulkanException("SDL_Vulkan_GetInstanceExtensions: ${SDL_GetError()}")
            return List(names.remaining()) { MemoryUtil.memUTF8(names[it]) }
        }
    }
}

/**
 * [window] is an SDL_Window* created with Vulkan support.
 */
fun createSdlSurface(instance: VulkanInstance, window: Long): Surface = MemoryStack.stackPush().use { stack ->
    val pSurface = stack.mallocLong(1)
    if (!SDL_Vulkan_CreateSurface(window, instance.handle, null, pSurface)) {
        throw VulkanException("SDL_Vulkan_CreateSurface: ${SDL_GetError()}")
    }
    SdlSurface(pSurface[0])
}

fun PhysicalDevice.findPresentQueueFamily(surface: Surface): QueueFamily? = MemoryStack.stackPush().use { stack ->
    val supported = stack.mallocInt(1)
    queueFamilies.firstOrNull {
        checkVulkanResult(vkGetPhysicalDeviceSurfaceSupportKHR(handle, it.index, surface.handle, supported), "Querying present support")
        supported[0] == VK_TRUE
    }
}

enum class PresentMode(internal val vk: Int) {
    Fifo(VK_PRESENT_MODE_FIFO_KHR),
    Immediate(VK_PRESENT_MODE_IMMEDIATE_KHR),
}

class SurfaceFormat(val format: Format)

/**
 * The extent and image count are clamped to what the surface allows; an unsupported present mode
 * falls back to FIFO, which every surface supports.
 */
class SwapchainConfig(
    val extent: Extent2D,
    val preferredImageCount: Int,
    val preferredPresentMode: PresentMode,
    val queueFamilyIndices: List<Int>,
)

class SwapchainImage internal constructor(override val handle: Long, val view: ImageView) : BarrierImage

class AcquiredSwapchainImage(val index: Int, val image: SwapchainImage, val suboptimal: Boolean)

class Swapchain internal constructor(
    private val device: LogicalDevice,
    internal val handle: Long,
    val format: SurfaceFormat,
    val extent: Extent2D,
    val images: List<SwapchainImage>,
) : AutoCloseable {
    /**
     * A suboptimal swapchain still yields an image; an out-of-date one throws
     * [VulkanResultException].
     */
    fun acquireNextImage(signalSemaphore: BinarySemaphore): AcquiredSwapchainImage = MemoryStack.stackPush().use { stack ->
        val pIndex = stack.mallocInt(1)
        val result = vkAcquireNextImageKHR(device.handle, handle, -1L, signalSemaphore.handle, VK_NULL_HANDLE, pIndex)
        if (result != VK_SUCCESS && result != VK_SUBOPTIMAL_KHR) throw VulkanResultException(result, "Acquiring swapchain image")
        AcquiredSwapchainImage(pIndex[0], images[pIndex[0]], result == VK_SUBOPTIMAL_KHR)
    }

    override fun close() {
        images.forEach { it.view.close() }
        vkDestroySwapchainKHR(device.handle, handle, null)
    }
}

/**
 * Images are colour attachments and transfer sources and destinations, in the surface's first
 * B8G8R8A8 or R8G8B8A8 UNORM format.
 */
fun LogicalDevice.createSwapchain(surface: Surface, config: SwapchainConfig, oldSwapchain: Swapchain? = null): Swapchain =
    MemoryStack.stackPush().use { stack ->
        val physical = physicalDevice.handle
        val capabilities = VkSurfaceCapabilitiesKHR.malloc(stack)
        checkVulkanResult(vkGetPhysicalDeviceSurfaceCapabilitiesKHR(physical, surface.handle, capabilities), "Querying surface capabilities")

        val count = stack.mallocInt(1)
        checkVulkanResult(vkGetPhysicalDeviceSurfaceFormatsKHR(physical, surface.handle, count, null), "Counting surface formats")
        val formats = VkSurfaceFormatKHR.malloc(count[0], stack)
        checkVulkanResult(vkGetPhysicalDeviceSurfaceFormatsKHR(physical, surface.handle, count, formats), "Listing surface formats")
        val surfaceFormat = formats.firstOrNull { it.format() == VK_FORMAT_B8G8R8A8_UNORM || it.format() == VK_FORMAT_R8G8B8A8_UNORM }
            ?: throw VulkanException("The surface offers no UNORM RGBA format")
        val format = Format.entries.first { it.vk == surfaceFormat.format() }

        checkVulkanResult(vkGetPhysicalDeviceSurfacePresentModesKHR(physical, surface.handle, count, null), "Counting present modes")
        val modes = stack.mallocInt(count[0])
        checkVulkanResult(vkGetPhysicalDeviceSurfacePresentModesKHR(physical, surface.handle, count, modes), "Listing present modes")
        val presentMode = if ((0 until count[0]).any { modes[it] == config.preferredPresentMode.vk }) {
            config.preferredPresentMode.vk
        } else {
            VK_PRESENT_MODE_FIFO_KHR
        }

        val extent = Extent2D(
            config.extent.width.coerceIn(capabilities.minImageExtent().width(), capabilities.maxImageExtent().width()),
            config.extent.height.coerceIn(capabilities.minImageExtent().height(), capabilities.maxImageExtent().height()),
        )
        var imageCount = config.preferredImageCount.coerceAtLeast(capabilities.minImageCount())
        if (capabilities.maxImageCount() > 0) imageCount = imageCount.coerceAtMost(capabilities.maxImageCount())
        val compositeAlpha = if (capabilities.supportedCompositeAlpha() and VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR != 0) {
            VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR
        } else {
            Integer.lowestOneBit(capabilities.supportedCompositeAlpha())
        }
        val concurrent = config.queueFamilyIndices.size > 1

        val info = VkSwapchainCreateInfoKHR.calloc(stack)
            .`sType$Default`()
            .surface(surface.handle)
            .minImageCount(imageCount)
            .imageFormat(surfaceFormat.format())
            .imageColorSpace(surfaceFormat.colorSpace())
            .imageArrayLayers(1)
            .imageUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT or VK_IMAGE_USAGE_TRANSFER_SRC_BIT or VK_IMAGE_USAGE_TRANSFER_DST_BIT)
            .imageSharingMode(if (concurrent) VK_SHARING_MODE_CONCURRENT else VK_SHARING_MODE_EXCLUSIVE)
            .preTransform(capabilities.currentTransform())
            .compositeAlpha(compositeAlpha)
            .presentMode(presentMode)
            .clipped(true)
            .oldSwapchain(oldSwapchain?.handle ?: VK_NULL_HANDLE)
        info.imageExtent().set(extent.width, extent.height)
        if (concurrent) info.pQueueFamilyIndices(stack.ints(*config.queueFamilyIndices.toIntArray()))
        val swapchain = create(stack, "Creating swapchain") { vkCreateSwapchainKHR(handle, info, null, it) }

        checkVulkanResult(vkGetSwapchainImagesKHR(handle, swapchain, count, null), "Counting swapchain images")
        val pImages = stack.mallocLong(count[0])
        checkVulkanResult(vkGetSwapchainImagesKHR(handle, swapchain, count, pImages), "Listing swapchain images")
        val viewConfig = ImageViewConfig(ImageViewType.TwoDimensional, format, ImageSubresourceRange(ImageAspect.color))
        val images = List(count[0]) { SwapchainImage(pImages[it], createView(pImages[it], viewConfig)) }
        Swapchain(this, swapchain, SurfaceFormat(format), extent, images)
    }

/**
 * Throws [VulkanResultException] when the swapchain is out of date and also when it is
 * suboptimal, so the caller can recreate it.
 */
fun Queue.present(swapchain: Swapchain, imageIndex: Int, waitSemaphore: BinarySemaphore) {
    MemoryStack.stackPush().use { stack ->
        val info = VkPresentInfoKHR.calloc(stack)
            .`sType$Default`()
            .pWaitSemaphores(stack.longs(waitSemaphore.handle))
            .swapchainCount(1)
            .pSwapchains(stack.longs(swapchain.handle))
            .pImageIndices(stack.ints(imageIndex))
        checkVulkanResult(vkQueuePresentKHR(handle, info), "Presenting swapchain image")
    }
}
