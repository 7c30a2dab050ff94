/*
 * Brings up Vulkan once for the game's window and exposes the resulting handles as read-only
 * properties. The init block runs in a fixed order: it creates the instance with SDL surface
 * extensions, creates the surface, and picks a GPU. It then chooses graphics, present and transfer
 * queue families, builds the logical device with optional extensions, and derives queues, command
 * pools, the pipeline cache, the allocator, the swapchain and offscreen colour/depth targets,
 * starting the transfer worker last. Each step reads values set by earlier ones, so reordering
 * them breaks initialization. `recreateSwapchain` later replaces both `swapchain` and the render
 * targets together.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.async.TransferManager
import gg.quavitia.graphite.pipeline.PipelineCacheStore
import net.prismclient.vulkan.api.Vulkan
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.core.Version
import net.prismclient.vulkan.api.device.DeviceFeatureSet
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.PhysicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.device.QueueFamily
import net.prismclient.vulkan.api.device.findSupportedDepthFormat
import net.prismclient.vulkan.api.instance.VulkanInstance
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.memory.MemoryAllocator
import net.prismclient.vulkan.api.pipeline.PipelineCache
import net.prismclient.vulkan.api.presentation.PresentMode
import net.prismclient.vulkan.api.presentation.SdlSurface
import net.prismclient.vulkan.api.presentation.Surface
import net.prismclient.vulkan.api.presentation.Swapchain
import net.prismclient.vulkan.api.presentation.SwapchainConfig
import net.prismclient.vulkan.api.presentation.createSdlSurface
import net.prismclient.vulkan.api.presentation.createSwapchain
import net.prismclient.vulkan.api.presentation.findPresentQueueFamily
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.PhysicalDeviceType
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.flags.QueueCapability
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.opengl.Display
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.system.MemoryUtil

/**
 * As a Kotlin object, all of the init work runs on the first access to any member, and an
 * exception thrown there makes that first access fail.
 */
object GraphiteVK {
    val instance: VulkanInstance
    val surface: Surface
    val physicalDevice: PhysicalDevice
    val graphicsFamily: QueueFamily
    val presentFamily: QueueFamily
    val transferFamily: QueueFamily
    val hasDedicatedTransferQueue: Boolean
    val supportsPushDescriptors: Boolean
    val usesDynamicRenderingExtension: Boolean
    val supportsMultiDraw: Boolean
    val supportsMultiDrawIndirect: Boolean
    val device: LogicalDevice

    val graphicsQueue: Queue
    val presentQueue: Queue
    val uploadQueue: Queue

    val commandPool: CommandPool
    val uploadCommandPool: CommandPool
    val pipelineCache: PipelineCache

    val depthFormat: Format
    val allocator: MemoryAllocator

    /**
     * Reassigned only by `recreateSwapchain`; the render targets are sized from whatever value
     * this holds when they are built.
     */
    var swapchain: Swapchain

    /**
     * Always sized and formatted to match the current `swapchain`; the four getters below read it
     * on each call.
     */
    private var renderTargetResources: RenderTargetResources

    init {
        // Set before any Vulkan object is created, so it stays true even if a later init step
        // throws.
        GraphiteRuntime.active = true

        instance = Vulkan.createInstance {
            setApplicationName("Minecraft JE")
            setEngineName("Graphite")
            setApplicationVersion(Version(1, 8, 9))
            setEngineVersion(Version(7, 0, 0))
            setApiVersion(Version.v1_2)

            GraphiteFlags.configureFlagsEarly(this)

            // Add the SDL surface extensions
            val surfaceExtensions = SdlSurface.requiredInstanceExtensions()
            // The surface created just below can only be made if these SDL-required extensions are
            // enabled on the instance.
            for (extension in surfaceExtensions) {
                enableExtension(extension)
            }
        }

        GraphiteFlags.configureFlagsLate()

        // Create the SDL window surface
        surface = createSdlSurface(instance, Display.getHandle())

        // Select physical device
        physicalDevice = instance.selectPhysicalDevice(
            rateFn = { device ->
                when (device.properties.type) {
                    // Scores run from 0 for a discrete GPU to 4 for Other; the `when` is used as
                    // an expression, so it must cover every device type.
                    PhysicalDeviceType.DiscreteGpu -> 0
                    PhysicalDeviceType.IntegratedGpu -> 1
                    PhysicalDeviceType.VirtualGpu -> 2
                    PhysicalDeviceType.Cpu -> 3
                    PhysicalDeviceType.Other -> 4
                }
            },
            suitabilityFn = { device ->
                val graphicsQueueFamily = device.findQueueFamily(QueueCapability.graphics)
                val presentQueueFamily = device.findPresentQueueFamily(surface)
                graphicsQueueFamily != null && presentQueueFamily != null &&
                    device.features.shaderDrawParameters &&
                    device.features.dynamicRendering &&
                    // Requires at least Vulkan 1.2
                    device.properties.apiVersion >= Version.v1_2 &&
                    device.features.descriptorBindingPartiallyBound &&
                    device.features.descriptorBindingVariableDescriptorCount &&
                    device.supportsExtension("VK_KHR_swapchain")
            }
        )
        // The suitability check already demanded both families, so these `requireNotNull` calls
        // throw `IllegalArgumentException` only if the chosen device lacks them.
        graphicsFamily = requireNotNull(physicalDevice.findQueueFamily(QueueCapability.graphics))
        presentFamily = requireNotNull(physicalDevice.findPresentQueueFamily(surface))
        // Prefer a transfer-capable family without graphics support (lowest index first),
        // falling back to the graphics family.
        transferFamily = physicalDevice.queueFamilies
            .filter { QueueCapability.transfer in it.capabilities }
            .sortedWith(
                compareBy<QueueFamily> { QueueCapability.graphics in it.capabilities }
                    .thenBy { it.index }
            )
            .firstOrNull()
            ?: graphicsFamily

        // Example: family 0 has graphics+transfer and family 1 has transfer only. The sort puts
        // families without graphics first, so family 1 wins and this is true. With only family 0,
        // the filter keeps it, `transferFamily` equals `graphicsFamily`, and this is false.
        hasDedicatedTransferQueue = transferFamily.index != graphicsFamily.index

        // A missing `maxPushDescriptors` counts as 0, which disables push descriptors even when
        // the extension is present.
        supportsPushDescriptors =
            physicalDevice.supportsExtension("VK_KHR_push_descriptor") &&
                (physicalDevice.properties.maxPushDescriptors ?: 0) >= 2
        // The instance above requests API 1.2, so with that setting this is true and the dynamic
        // rendering extension is enabled on the device.
        usesDynamicRenderingExtension =
            instance.config.applicationInfo.apiVersion < Version.v1_3
        supportsMultiDraw =
            physicalDevice.supportsExtension("VK_EXT_multi_draw") &&
                physicalDevice.features.multiDraw
        supportsMultiDrawIndirect = physicalDevice.features.multiDrawIndirect
        // Requests one queue per distinct family. For example, graphics 0, present 0 and transfer
        // 1 request families 0 and 1; graphics 0, present 1 and transfer 1 request only 0 and 1,
        // because the transfer check also skips the present family.
        device = physicalDevice.createLogicalDevice {
            requestQueues(graphicsFamily.index, 1.0f)
            if (presentFamily.index != graphicsFamily.index) {
                requestQueues(presentFamily.index, 1.0f)
            }
            if (transferFamily.index != graphicsFamily.index &&
                transferFamily.index != presentFamily.index
            ) {
                requestQueues(transferFamily.index, 1.0f)
            }
            enableExtension("VK_KHR_swapchain")
            if (usesDynamicRenderingExtension) {
                enableExtension("VK_KHR_dynamic_rendering")
            }
            if (supportsPushDescriptors) {
                enableExtension("VK_KHR_push_descriptor")
            }
            if (supportsMultiDraw) {
                enableExtension("VK_EXT_multi_draw")
            }
            // Most features mirror what the GPU reports. `synchronization2` is also gated on the
            // device reporting at least Vulkan 1.3.
            setFeatures(
                DeviceFeatureSet(
                    multiDrawIndirect = this@GraphiteVK.supportsMultiDrawIndirect,
                    shaderDrawParameters = physicalDevice.features.shaderDrawParameters,
                    descriptorIndexing = physicalDevice.features.descriptorIndexing,
                    descriptorBindingPartiallyBound =
                        physicalDevice.features.descriptorBindingPartiallyBound,
                    descriptorBindingVariableDescriptorCount =
                        physicalDevice.features.descriptorBindingVariableDescriptorCount,
                    descriptorBindingUpdateUnusedWhilePending =
                        physicalDevice.features.descriptorBindingUpdateUnusedWhilePending,
                    runtimeDescriptorArray = physicalDevice.features.runtimeDescriptorArray,
                    timelineSemaphore = physicalDevice.features.timelineSemaphore,
                    synchronization2 =
                        physicalDevice.properties.apiVersion >= Version.v1_3 &&
                            physicalDevice.features.synchronization2,
                    dynamicRendering = physicalDevice.features.dynamicRendering,
                    // The pipelines built with the game's colour logic op use it.
                    logicOp = physicalDevice.features.logicOp,
                    pushDescriptor = supportsPushDescriptors,
                    multiDraw = supportsMultiDraw
                )
            )
        }
        // When the present and graphics families are the same, both queues come from the same
        // family index.
        graphicsQueue = device.queue(graphicsFamily.index)
        presentQueue = device.queue(presentFamily.index)
        // Without a dedicated transfer family, uploads are submitted to the same queue object as
        // graphics work.
        uploadQueue = if (hasDedicatedTransferQueue) {
            device.queue(transferFamily.index)
        } else {
            graphicsQueue
        }
        commandPool = device.createCommandPool(graphicsFamily.index)
        // Likewise shared with the graphics pool when there is no dedicated transfer family, so
        // both properties then refer to one pool.
        uploadCommandPool =
            if (hasDedicatedTransferQueue) {
                device.createCommandPool(transferFamily.index)
            } else {
                commandPool
            }
        // Seeded with whatever data `PipelineCacheStore.load()` returns.
        pipelineCache = device.createPipelineCache(PipelineCacheStore.load())

        // Chosen once; both the depth image and `depthAspectMask` use this format for every render
        // target set.
        depthFormat = physicalDevice.findSupportedDepthFormat()
        allocator = device.createMemoryAllocator()

        // Must come before the render targets, which read `swapchain.format` and
        // `swapchain.extent`. The transfer worker starts only after the upload queue and pool
        // exist.
        swapchain = createSwapchain()
        renderTargetResources = createRenderTargetResources()
        TransferManager.startTransferWorker()
    }

    /**
     * These getters return the current targets. After `recreateSwapchain` the previous ones are
     * closed, so callers should not keep references across a recreate.
     */
    fun getColorImage(): Image = renderTargetResources.colorImage

    fun getColorImageView(): ImageView = renderTargetResources.colorView

    fun getDepthImage(): Image = renderTargetResources.depthImage

    fun getDepthImageView(): ImageView = renderTargetResources.depthView

    /**
     * The new swapchain is built from the old one, new targets are made at its size, and only then
     * are the old targets closed. The old swapchain passed in is not closed here.
     */
    fun recreateSwapchain(oldSwapchain: Swapchain) {
        swapchain = createSwapchain(oldSwapchain)
        val previousResources = renderTargetResources
        renderTargetResources = createRenderTargetResources()
        previousResources.close()
    }

    /**
     * With no argument this builds the first swapchain; `recreateSwapchain` passes the old one
     * through to the driver.
     */
    fun createSwapchain(oldSwapchain: Swapchain? = null): Swapchain {
        val window = Display.getHandle()
        // Single-int buffers are allocated off-heap to receive the SDL output and freed right
        // after their values are copied out.
        val width = MemoryUtil.memAllocInt(1)
        val height = MemoryUtil.memAllocInt(1)
        SDLVideo.SDL_GetWindowSizeInPixels(window, width, height)
        var resolvedWidth = width[0]
        var resolvedHeight = height[0]
        MemoryUtil.memFree(width)
        MemoryUtil.memFree(height)

        // Fall back to the logical window size if SDL reports no pixel size.
        if (resolvedWidth <= 0 || resolvedHeight <= 0) {
            // Example: if both the pixel size and the logical size report 0, `coerceAtLeast`
            // yields a 1x1 extent, so the swapchain never gets a zero dimension.
            resolvedWidth = Display.getWidth().coerceAtLeast(1)
            resolvedHeight = Display.getHeight().coerceAtLeast(1)
        }
        // `distinct()` collapses the list when graphics and present share a family, e.g. `[0, 0]`
        // becomes `[0]`.
        return device.createSwapchain(
            surface = surface,
            config = SwapchainConfig(
                extent = Extent2D(resolvedWidth, resolvedHeight),
                preferredImageCount = 3,
                preferredPresentMode = if (GraphiteRuntime.vsync) {
                    // These are preferences passed in the config: vsync asks for Fifo, otherwise
                    // Immediate.
                    PresentMode.Fifo
                } else {
                    PresentMode.Immediate
                },
                queueFamilyIndices = listOf(graphicsFamily.index, presentFamily.index).distinct()
            ),
            oldSwapchain = oldSwapchain
        )
    }

    /**
     * Bundles one generation of offscreen targets so they can be swapped and released as a unit.
     */
    private data class RenderTargetResources(
        val colorImage: Image,
        val colorView: ImageView,
        val depthImage: Image,
        val depthView: ImageView
    ) : AutoCloseable {
        /**
         * Each view is closed before the image it was created from.
         */
        override fun close() {
            colorView.close()
            colorImage.close()
            depthView.close()
            depthImage.close()
        }
    }

    /**
     * The colour target copies the swapchain's format and size. Its usage allows rendering,
     * sampling and transfers in both directions, and it lives in GPU-only memory.
     */
    private fun createRenderTargetResources(): RenderTargetResources {
        val colorImage = allocator.createImage(
            config = ImageConfig(
                imageType = ImageType.TwoDimensional,
                format = swapchain.format.format,
                extent = Extent3D(
                    width = swapchain.extent.width,
                    height = swapchain.extent.height,
                    depth = 1
                ),
                usage = ImageUsage.colorAttachment + ImageUsage.sampled + ImageUsage.transferSource + ImageUsage.transferDestination
            ),
            memoryUsage = net.prismclient.vulkan.api.memory.MemoryUsage.GpuOnly
        )
        // Covers one mip level and one array layer of the colour aspect.
        val colorView = device.createImageView(
            image = colorImage,
            config = ImageViewConfig(
                viewType = net.prismclient.vulkan.api.types.enum_.ImageViewType.TwoDimensional,
                format = swapchain.format.format,
                subresourceRange = ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
            )
        )
        // Same size as the colour target but in `depthFormat`, and usable only as a depth/stencil
        // attachment.
        val depthImage = allocator.createImage(
            config = ImageConfig(
                imageType = ImageType.TwoDimensional,
                format = depthFormat,
                extent = Extent3D(
                    width = swapchain.extent.width,
                    height = swapchain.extent.height,
                    depth = 1
                ),
                usage = ImageUsage.depthStencilAttachment
            ),
            memoryUsage = net.prismclient.vulkan.api.memory.MemoryUsage.GpuOnly
        )
        // The aspect mask comes from `depthAspectMask`, so the view matches whether the chosen
        // format has a stencil part.
        val depthView = device.createImageView(
            image = depthImage,
            config = ImageViewConfig(
                viewType = net.prismclient.vulkan.api.types.enum_.ImageViewType.TwoDimensional,
                format = depthFormat,
                subresourceRange = ImageSubresourceRange(depthAspectMask(depthFormat), 0, 1, 0, 1)
            )
        )
        return RenderTargetResources(colorImage, colorView, depthImage, depthView)
    }

    /**
     * Combined depth-stencil formats get both aspects. For example, `D24_UNorm_S8_UInt` maps to
     * depth+stencil, while any other format, such as a depth-only one, maps to depth alone.
     */
    private fun depthAspectMask(format: Format): ImageAspect =
        when (format) {
            Format.D24_UNorm_S8_UInt,
            Format.D32_SFloat_S8_UInt
            -> ImageAspect.depth + ImageAspect.stencil

            else -> ImageAspect.depth
        }
}
