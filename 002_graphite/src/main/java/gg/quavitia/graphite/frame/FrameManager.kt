package gg.quavitia.graphite.frame

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.async.TransferManager
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.memory.MemoryManager
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.qol.colorSubresourceRange
import gg.quavitia.graphite.qol.commandPool
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.qol.graphicsQueue
import gg.quavitia.graphite.qol.presentQueue
import gg.quavitia.graphite.qol.swapchain
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.render.textures.GraphiteImage
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.device.QueueSubmission
import net.prismclient.vulkan.api.device.submit
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.presentation.AcquiredSwapchainImage
import net.prismclient.vulkan.api.presentation.SwapchainImage
import net.prismclient.vulkan.api.presentation.present
import net.prismclient.vulkan.api.rendering.RenderingAttachmentInfo
import net.prismclient.vulkan.api.rendering.RenderingInfo
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.SemaphoreWait
import net.prismclient.vulkan.api.types.clear.ClearColorValue
import net.prismclient.vulkan.api.types.clear.ClearDepthStencilValue
import net.prismclient.vulkan.api.types.clear.ClearValue
import net.prismclient.vulkan.api.types.enum_.AttachmentLoadOperation
import net.prismclient.vulkan.api.types.enum_.AttachmentStoreOperation
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.geometry.Offset2D
import net.prismclient.vulkan.api.types.geometry.Rect2D
import net.prismclient.vulkan.api.types.geometry.Viewport
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.opengl.Display
import kotlin.math.max

object FrameManager {
    /**
     * One entry per swapchain image, because each image keeps its own layout from frame to frame.
     */
    private var imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
    private var colorLayout = ImageLayout.Undefined
    private var depthLayout = ImageLayout.Undefined
    private var colorInitialized = false
    private var depthInitialized = false

    private var frameResources = createFrameResources(frameResourceCount())
    private var renderFinishedSemaphores = createRenderFinishedSemaphores(swapchain.images.size)
    /**
     * Holds the fence of the slot that last submitted work for each image. It is null until the
     * image is first used.
     */
    private var imagesInFlight = MutableList<Fence?>(swapchain.images.size) { null }
    private var currentFrameResourceIndex = 0

    private var activeFrame: ActiveFrame? = null
    private var mainRenderingActive = false
    private var requestedRenderTarget: RenderTarget = RenderTarget.Main
    private var activeRenderTarget: RenderTarget? = null
    /**
     * Increased at every beginRendering and endRendering. Dynamic state recorded in an earlier
     * pass counts as stale once this changes.
     */
    private var renderingGeneration = 0L
    private var currentViewport = defaultViewport()
    private var currentScissor = defaultScissor()
    /**
     * A value of -1 never equals a rendering generation (those start at 0), so the next
     * applyViewportAndScissor records the state again.
     */
    private var appliedViewportGeneration = -1L
    private var appliedScissorGeneration = -1L
    private var appliedDepthBiasGeneration = -1L
    private var appliedDepthBiasConstant = 0.0f
    private var appliedDepthBiasSlope = 0.0f

    val isRecording: Boolean
        get() = activeFrame != null

    val currentCommandBuffer: CommandBuffer?
        get() = activeFrame?.commandBuffer

    val currentImageIndex: Int?
        get() = activeFrame?.acquired?.index

    val currentRenderingGeneration: Long
        get() = renderingGeneration

    val currentColorViewHandle: Long?
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            // When no frame is active, this falls back to the first swapchain image's view. It is
            // null when the swapchain has no images.
            RenderTarget.Main -> activeFrame?.acquired?.image?.view?.let { RawHandles.imageView(it) }
                ?: GraphiteVK.swapchain.images.firstOrNull()?.view?.let { RawHandles.imageView(it) }
            is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.imageView
        }

    val currentColorLayout: ImageLayout
        get() {
            val target = activeRenderTarget ?: requestedRenderTarget
            return when (target) {
                RenderTarget.Main -> currentMainColorLayout()
                is RenderTarget.Offscreen -> colorLayout
            }
        }

    val currentMainColorImage: SwapchainImage?
        get() = activeFrame?.acquired?.image

    val currentColorFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.swapchain.format.format
            is RenderTarget.Offscreen -> GraphiteImage.formatFromVk(target.framebuffer.colorAttachment.format)
        }

    val currentDepthFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.depthFormat
            is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.let { GraphiteImage.formatFromVk(it.format) }
                ?: Format.Undefined
        }

    fun acquireNextImage() {
        // Calling this again while a frame is recording has no effect.
        if (activeFrame != null) return
        if (Display.wasResized()) {
            recreateSwapchain()
        }
        // A zero-sized swapchain skips the frame. With no active frame, all recording calls return
        // early.
        if (swapchain.extent.width <= 0 || swapchain.extent.height <= 0) {
            activeFrame = null
            return
        }

        val resources = frameResources[currentFrameResourceIndex]
        // The fence must signal before deferred releases and pending frees run, because the GPU
        // may still use those resources until this slot's previous submission completes.
        resources.inFlightFence.wait()
        resources.releaseCompletedUploads()
        MemoryManager.flushPendingFrees()

        val acquired = try {
            swapchain.acquireNextImage(
                signalSemaphore = resources.imageAvailableSemaphore,
            )
        } catch (exception: VulkanResultException) {
            // The frame is skipped. The next call acquires from the recreated swapchain.
            if (exception.resultCode == -1000001004 /* VK_ERROR_OUT_OF_DATE_KHR */) {
                recreateSwapchain()
                activeFrame = null
                return
            }
            throw exception
        }

        // The swapchain can return an image that an earlier frame slot is still rendering to. Wait
        // on that slot's fence before reusing the image. The check is skipped when that fence
        // belongs to this slot, because it was already waited on above.
        imagesInFlight[acquired.index]?.let { inFlight ->
            if (inFlight !== resources.inFlightFence) {
                inFlight.wait()
            }
        }
        imagesInFlight[acquired.index] = resources.inFlightFence

        resources.commandBuffer.reset()
        cmd = resources.commandBuffer.begin()

        activeFrame = ActiveFrame(
            acquired = acquired,
            frameResources = resources,
            commandBuffer = resources.commandBuffer,
            mainColorLayout = imageLayouts[acquired.index],
            depthLayout = depthLayout,
        )
        // Every frame starts on the main target, with default viewport and scissor recorded into
        // the fresh buffer.
        requestedRenderTarget = RenderTarget.Main
        activeRenderTarget = null
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        resetViewport()
        resetScissor()
    }

    fun clearAttachments(
        clearColor: Boolean,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        clearDepth: Boolean,
        depth: Float,
    ) {
        beginMainRendering(
            colorLoadOperation = if (clearColor) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            colorClearValue = if (clearColor) {
                ClearValue.Color(ClearColorValue(red, green, blue, alpha))
            } else {
                null
            },
            depthLoadOperation = if (clearDepth) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            depthClearValue = if (clearDepth) {
                ClearValue.DepthStencil(ClearDepthStencilValue(depth))
            } else {
                null
            },
        )
    }

    fun ensureMainRendering() {
        requestedRenderTarget = RenderTarget.Main
        ensureRendering()
    }

    fun ensureRendering() {
        beginMainRendering(
            colorLoadOperation = AttachmentLoadOperation.Load,
            colorClearValue = null,
            depthLoadOperation = AttachmentLoadOperation.Load,
            depthClearValue = null,
        )
    }

    fun beginFramebufferRendering(framebuffer: OffscreenFramebuffer) {
        requestedRenderTarget = RenderTarget.Offscreen(framebuffer)
        ensureRendering()
    }

    fun endMainRendering() {
        if (!isRecording || !mainRenderingActive) return
        cmd.endRendering()
        mainRenderingActive = false
        activeRenderTarget = null
        // The generation is bumped so that dynamic state is recorded again in the next pass.
        renderingGeneration++
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
    }

    fun setLineWidth(width: Float) {
        if (!isRecording) return
        cmd.setLineWidth(width)
    }

    /**
     * The call is skipped when the same constant and slope were already recorded in this rendering
     * generation. The bias clamp is always 0.
     */
    fun setDepthBias(constant: Float, slope: Float) {
        if (!isRecording) return
        if (
            appliedDepthBiasGeneration == renderingGeneration &&
            appliedDepthBiasConstant == constant &&
            appliedDepthBiasSlope == slope
        ) {
            return
        }
        cmd.setDepthBias(constant, 0.0f, slope)
        appliedDepthBiasGeneration = renderingGeneration
        appliedDepthBiasConstant = constant
        appliedDepthBiasSlope = slope
    }

    /**
     * These defaults are marked as applied, so a later setDepthBias(0, 0) in the same generation
     * records nothing.
     */
    fun applyPipelineDynamicStateDefaults() {
        if (!isRecording) return
        cmd.setLineWidth(1.0f)
        cmd.setDepthBias(0.0f, 0.0f, 0.0f)
        appliedDepthBiasGeneration = renderingGeneration
        appliedDepthBiasConstant = 0.0f
        appliedDepthBiasSlope = 0.0f
    }

    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        // A negative height flips Y so that callers can use a bottom-left origin. For example,
        // setViewport(10, 20, 100, 50) gives a viewport with y = 70 and height = -50.
        currentViewport = Viewport(
            x = x.toFloat(),
            y = (y + height).toFloat(),
            width = width.toFloat(),
            height = -height.toFloat(),
        )
        // When nothing is recording, the value is only stored. The next acquireNextImage replaces
        // it with the defaults.
        if (isRecording) {
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    fun setInvertedViewport(x: Int, y: Int, width: Int, height: Int) {
        currentViewport = Viewport(
            x = x.toFloat(),
            y = (y + height).toFloat(),
            width = width.toFloat(),
            height = -height.toFloat(),
        )
        if (isRecording) {
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    fun resetViewport() {
        currentViewport = defaultViewport()
        if (isRecording) {
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        // Converts a bottom-left origin into Vulkan's top-left scissor origin. With a height of
        // 600, y = 100 and height = 200, the offset y is 300. Negative values clamp to 0, and the
        // height is based on the requested target's extent.
        val fbHeight = max(1, currentExtent().height)
        currentScissor = Rect2D(
            offset = Offset2D(max(0, x), max(0, fbHeight - (y + height))),
            extent = Extent2D(max(0, width), max(0, height)),
        )
        if (isRecording) {
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    fun resetScissor() {
        currentScissor = defaultScissor()
        if (isRecording) {
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    fun getViewport(): FloatArray = floatArrayOf(
        currentViewport.x,
        currentViewport.y,
        currentViewport.width,
        currentViewport.height,
    )

    fun applyViewportAndScissor() {
        if (!isRecording) return
        if (appliedViewportGeneration != renderingGeneration) {
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
        if (appliedScissorGeneration != renderingGeneration) {
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    private fun beginMainRendering(
        colorLoadOperation: AttachmentLoadOperation,
        colorClearValue: ClearValue.Color?,
        depthLoadOperation: AttachmentLoadOperation,
        depthClearValue: ClearValue.DepthStencil?,
    ) {
        if (!isRecording) return

        val target = requestedRenderTarget
        // Load operations only take effect at beginRendering, so requesting a clear on an already
        // active pass with the same target needs an end and a restart.
        val needsRestartForClear = mainRenderingActive &&
            activeRenderTarget == target &&
            (colorLoadOperation != AttachmentLoadOperation.Load || depthLoadOperation != AttachmentLoadOperation.Load)

        if (mainRenderingActive && activeRenderTarget == target && !needsRestartForClear) return

        if (mainRenderingActive && (activeRenderTarget != target || needsRestartForClear)) {
            cmd.endRendering()
            mainRenderingActive = false
            activeRenderTarget = null
            renderingGeneration++
            appliedViewportGeneration = -1L
            appliedScissorGeneration = -1L
            appliedDepthBiasGeneration = -1L
        }

        // Both flags are read before the transition. Once the transition marks the main image
        // ColorAttachmentOptimal, it would no longer look uninitialized.
        val colorWasInitialized = colorInitialized(target)
        val depthWasInitialized = depthInitialized(target)

        transitionAttachmentsForRendering(target)

        // An image that was never initialized has undefined contents, so a Load on it becomes a
        // Clear. The default clear is opaque black, or depth 1.0 below.
        val effectiveColorLoadOperation =
            if (!colorWasInitialized && colorLoadOperation == AttachmentLoadOperation.Load) {
                AttachmentLoadOperation.Clear
            } else {
                colorLoadOperation
            }
        val effectiveColorClearValue = if (
            !colorWasInitialized && effectiveColorLoadOperation == AttachmentLoadOperation.Clear
        ) {
            colorClearValue ?: ClearValue.Color(ClearColorValue(0.0f, 0.0f, 0.0f, 1.0f))
        } else {
            colorClearValue
        }

        val effectiveDepthLoadOperation =
            if (!depthWasInitialized && depthLoadOperation == AttachmentLoadOperation.Load) {
                AttachmentLoadOperation.Clear
            } else {
                depthLoadOperation
            }
        val effectiveDepthClearValue = if (
            !depthWasInitialized && effectiveDepthLoadOperation == AttachmentLoadOperation.Clear
        ) {
            depthClearValue ?: ClearValue.DepthStencil(ClearDepthStencilValue(1.0f))
        } else {
            depthClearValue
        }

        cmd.beginRendering(
            RenderingInfo(
                renderArea = Rect2D(Offset2D(), currentExtent(target)),
                colorAttachments = listOf(
                    RenderingAttachmentInfo(
                        imageView = when (target) {
                            // isRecording was checked above, so for the main target an active
                            // frame always exists here.
                            RenderTarget.Main -> requireNotNull(activeFrame).acquired.image.view
                            is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.descriptorImageView()
                        },
                        imageLayout = ImageLayout.ColorAttachmentOptimal,
                        loadOperation = effectiveColorLoadOperation,
                        storeOperation = AttachmentStoreOperation.Store,
                        clearValue = effectiveColorClearValue,
                    ),
                ),
                depthAttachment = currentDepthView(target)?.let { depthImageView ->
                    RenderingAttachmentInfo(
                        imageView = depthImageView,
                        imageLayout = ImageLayout.DepthStencilAttachmentOptimal,
                        loadOperation = effectiveDepthLoadOperation,
                        storeOperation = AttachmentStoreOperation.Store,
                        clearValue = effectiveDepthClearValue,
                    )
                },
            )
        )

        mainRenderingActive = true
        activeRenderTarget = target
        renderingGeneration++
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        markInitialized(target)
    }

    fun transitionAttachmentsForRendering() {
        transitionAttachmentsForRendering(requestedRenderTarget)
    }

    private fun transitionAttachmentsForRendering(target: RenderTarget) {
        when (target) {
            RenderTarget.Main -> transitionMainAttachmentsForRendering()
            is RenderTarget.Offscreen -> transitionOffscreenAttachmentsForRendering(target.framebuffer)
        }
    }

    private fun transitionMainAttachmentsForRendering() {
        val active = activeFrame ?: return
        val barriers = buildList {
            if (active.mainColorLayout != ImageLayout.ColorAttachmentOptimal) {
                add(
                    ImageBarrier(
                        image = active.acquired.image,
                        oldLayout = active.mainColorLayout,
                        newLayout = ImageLayout.ColorAttachmentOptimal,
                        sourceStageMask = active.mainColorLayout.sourceStageMask(dynamicDepthSituation = false),
                        destinationStageMask = PipelineStageMask.colorAttachmentOutput,
                        sourceAccessMask = active.mainColorLayout.sourceAccessMask(dynamicDepthSituation = false),
                        destinationAccessMask = AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite,
                        subresourceRange = colorSubresourceRange(),
                    ),
                )
            }
            // A single depth image is shared by all swapchain images. Its layout is tracked in
            // depthLayout and copied into the frame at acquire.
            if (active.depthLayout != ImageLayout.DepthStencilAttachmentOptimal) {
                add(
                    ImageBarrier(
                        image = GraphiteVK.depthImage,
                        oldLayout = active.depthLayout,
                        newLayout = ImageLayout.DepthStencilAttachmentOptimal,
                        sourceStageMask = active.depthLayout.sourceStageMask(dynamicDepthSituation = true),
                        destinationStageMask = PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests,
                        sourceAccessMask = active.depthLayout.sourceAccessMask(dynamicDepthSituation = true),
                        destinationAccessMask = AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite,
                        subresourceRange = depthSubresourceRange(),
                    ),
                )
            }
        }
        if (barriers.isNotEmpty()) {
            cmd.pipelineBarrier(barriers)
        }
        // The new layouts are recorded even when no barrier was needed, so later barriers start
        // from the right old layout.
        active.mainColorLayout = ImageLayout.ColorAttachmentOptimal
        active.depthLayout = ImageLayout.DepthStencilAttachmentOptimal
    }

    private fun transitionOffscreenAttachmentsForRendering(framebuffer: OffscreenFramebuffer) {
        framebuffer.colorAttachment.transitionTo(
            commandBuffer = cmd,
            newLayout = ImageLayout.ColorAttachmentOptimal,
            dstStageMask = PipelineStageMask.colorAttachmentOutput,
            dstAccessMask = AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite,
        )
        framebuffer.depthAttachment?.transitionTo(
            commandBuffer = cmd,
            newLayout = ImageLayout.DepthStencilAttachmentOptimal,
            dstStageMask = PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests,
            dstAccessMask = AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite,
        )
    }

    fun endAndSubmit() {
        val active = activeFrame ?: return
        val imageIndex = active.acquired.index
        // Render-finished semaphores are indexed by swapchain image, not by frame slot. The
        // present that waits on this semaphore is tied to the image, so a per-slot semaphore could
        // be signaled again while an earlier present still waits on it.
        val renderFinished = renderFinishedSemaphores[imageIndex]

        endMainRendering()

        val presentBarriers = buildList {
            // The dst stage is bottomOfPipe with no access because present is ordered through the
            // render-finished semaphore, not through the pipeline.
            if (active.mainColorLayout != ImageLayout.PresentSource) {
                add(
                    ImageBarrier(
                        image = active.acquired.image,
                        oldLayout = active.mainColorLayout,
                        newLayout = ImageLayout.PresentSource,
                        sourceStageMask = active.mainColorLayout.sourceStageMask(dynamicDepthSituation = false),
                        destinationStageMask = PipelineStageMask.bottomOfPipe,
                        sourceAccessMask = active.mainColorLayout.sourceAccessMask(dynamicDepthSituation = false),
                        destinationAccessMask = AccessMask.none,
                        subresourceRange = colorSubresourceRange(),
                    ),
                )
            }
        }
        if (presentBarriers.isNotEmpty()) {
            cmd.pipelineBarrier(presentBarriers)
        }
        active.mainColorLayout = ImageLayout.PresentSource

        TransferManager.flush()
        val commandBuffer = cmd.end()
        // The fence is reset only after recording has ended, just before submit. If the fence were
        // reset but never submitted, the next wait on this slot would block forever.
        active.frameResources.inFlightFence.reset()

        val uploadValue = ImmediateCommandBuffers.prepareUploadsForFrameSubmit()
        val waits = buildList {
            add(
                SemaphoreWait(
                    semaphore = active.frameResources.imageAvailableSemaphore,
                    stageMask = PipelineStageMask.colorAttachmentOutput + PipelineStageMask.transfer,
                )
            )
            // When the value is zero or less, no wait is added on the upload timeline.
            if (uploadValue > 0) {
                add(
                    SemaphoreWait(
                        semaphore = ImmediateCommandBuffers.uploadTimeline,
                        stageMask = PipelineStageMask.allGraphics,
                        value = uploadValue,
                    )
                )
            }
        }

        graphicsQueue.submit(
            submissions = listOf(
                QueueSubmission(
                    commandBuffers = listOf(commandBuffer),
                    waits = waits,
                    signals = listOf(SemaphoreSignal(renderFinished)),
                )
            ),
            fence = active.frameResources.inFlightFence,
        )

        // These layouts carry over to the next frame: the next acquire of this image, and the
        // depth image on any frame, start their barriers from here.
        imageLayouts[imageIndex] = active.mainColorLayout
        depthLayout = active.depthLayout
        colorInitialized = active.mainColorLayout != ImageLayout.Undefined
        depthInitialized = active.depthLayout != ImageLayout.Undefined

        var presentedOutOfDate = false
        try {
            presentQueue.present(
                swapchain = swapchain,
                imageIndex = imageIndex,
                waitSemaphore = renderFinished,
            )
        } catch (exception: VulkanResultException) {
            if (
                exception.resultCode == -1000001004 /* VK_ERROR_OUT_OF_DATE_KHR */ ||
                exception.resultCode == 1000001003 /* VK_SUBOPTIMAL_KHR */
            ) {
                recreateSwapchain()
                presentedOutOfDate = true
            } else {
                throw exception
            }
        } finally {
            // A suboptimal acquire still renders and presents this frame and only recreates
            // afterwards. The recreation is skipped when the present path already recreated the
            // swapchain, so it is not done twice.
            if (active.acquired.suboptimal && !presentedOutOfDate) {
                recreateSwapchain()
            }
            // This runs in finally so that the frame is cleared and the slot advances even when
            // present throws. With 3 slots the index cycles 0, 1, 2, 0.
            activeFrame = null
            currentFrameResourceIndex = (currentFrameResourceIndex + 1) % frameResources.size
        }
    }

    fun deferUploadRelease(upload: GpuBuffer) {
        deferResourceRelease(upload)
    }

    fun deferResourceRelease(resource: AutoCloseable) {
        // With no recording frame, the resource is closed at once. Otherwise it is held until this
        // slot's fence is next waited on in acquireNextImage.
        activeFrame?.frameResources?.deferResourceRelease(resource) ?: resource.close()
    }

    fun updateColorLayout(layout: ImageLayout) {
        val target = activeRenderTarget ?: requestedRenderTarget
        if (target == RenderTarget.Main) {
            activeFrame?.mainColorLayout = layout
        } else {
            colorLayout = layout
        }
        // Setting Undefined does not reset the initialized flag.
        if (layout != ImageLayout.Undefined) {
            colorInitialized = true
        }
    }

    fun forceRecreateSwapchain() {
        // Recreation drops the active frame and its partly recorded buffer, so it is only done
        // between frames.
        if (!isRecording) {
            recreateSwapchain()
        }
    }

    private fun recreateSwapchain() {
        // Everything closed below (frame fences, semaphores, command buffers, the old swapchain)
        // may still be in use on the GPU, so the device must be idle first.
        device.waitIdle()
        mainRenderingActive = false
        activeFrame = null
        activeRenderTarget = null
        requestedRenderTarget = RenderTarget.Main
        // Generations restart at 0. The -1 markers below still force the state to be applied
        // again.
        renderingGeneration = 0L
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L

        val previousSwapchain = swapchain
        GraphiteVK.recreateSwapchain(previousSwapchain)

        imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
        imagesInFlight = MutableList(swapchain.images.size) { null }
        colorLayout = ImageLayout.Undefined
        depthLayout = ImageLayout.Undefined
        colorInitialized = false
        depthInitialized = false
        // The device is idle here, so deferred releases in each slot run after the GPU has
        // finished with them.
        frameResources.forEach { it.close() }
        frameResources = createFrameResources(frameResourceCount())
        renderFinishedSemaphores.forEach { it.close() }
        renderFinishedSemaphores = createRenderFinishedSemaphores(swapchain.images.size)
        currentFrameResourceIndex = 0

        // The previous swapchain is closed last, after the new one has been created from it and
        // all per-image state has been rebuilt.
        previousSwapchain.close()
    }

    /**
     * Kept at 1 or more so that the slot rotation modulo never divides by zero.
     */
    private fun frameResourceCount(): Int = swapchain.images.size.coerceAtLeast(1)

    private fun createFrameResources(count: Int): List<FrameResources> = List(count) {
        FrameResources(
            inFlightFence = device.createFence(signaled = true),
            imageAvailableSemaphore = device.createBinarySemaphore(),
            commandBuffer = commandPool.allocatePrimary(),
        )
    }

    private fun createRenderFinishedSemaphores(count: Int): List<BinarySemaphore> = List(count.coerceAtLeast(1)) {
        device.createBinarySemaphore()
    }

    private fun defaultViewport(): Viewport = Viewport(
        x = 0.0f,
        y = currentExtent().height.toFloat(),
        width = currentExtent().width.toFloat(),
        height = -currentExtent().height.toFloat(),
    )

    private fun defaultScissor(): Rect2D = Rect2D(
        offset = Offset2D(),
        extent = currentExtent(),
    )

    private fun currentExtent(target: RenderTarget = requestedRenderTarget): Extent2D = when (target) {
        RenderTarget.Main -> Extent2D(GraphiteVK.swapchain.extent.width, GraphiteVK.swapchain.extent.height)
        is RenderTarget.Offscreen -> Extent2D(target.framebuffer.width, target.framebuffer.height)
    }

    private fun currentDepthView(target: RenderTarget): ImageView? = when (target) {
        RenderTarget.Main -> GraphiteVK.depthImageView
        is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.descriptorImageView()
    }

    private fun colorInitialized(target: RenderTarget): Boolean = when (target) {
        RenderTarget.Main -> currentMainColorLayout() != ImageLayout.Undefined
        is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.currentLayout != 0
    }

    private fun currentMainColorLayout(): ImageLayout = activeFrame?.mainColorLayout ?: ImageLayout.Undefined

    private fun depthInitialized(target: RenderTarget): Boolean = when (target) {
        // When no frame is active, the tracked flag is used instead.
        RenderTarget.Main -> activeFrame?.depthLayout?.let { it != ImageLayout.Undefined } ?: depthInitialized
        is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.currentLayout != 0 || target.framebuffer.depthAttachment == null
    }

    private fun markInitialized(target: RenderTarget) {
        when (target) {
            RenderTarget.Main -> Unit
            is RenderTarget.Offscreen -> Unit
        }
    }

    private fun depthSubresourceRange(): ImageSubresourceRange {
        val aspect = when (GraphiteVK.depthFormat) {
            // Combined depth-stencil formats have both aspects in the layout transition.
            Format.D32_SFloat_S8_UInt, Format.D24_UNorm_S8_UInt -> ImageAspect.depth + ImageAspect.stencil
            else -> ImageAspect.depth
        }
        return ImageSubresourceRange(
            aspectMask = aspect,
            levelCount = 1u,
            layerCount = 1u,
        )
    }

    /**
     * Undefined maps to topOfPipe with no access, since no earlier contents need to be kept.
     */
    private fun ImageLayout.sourceStageMask(dynamicDepthSituation: Boolean): PipelineStageMask = when (this) {
        ImageLayout.Undefined -> PipelineStageMask.topOfPipe
        ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.colorAttachmentOutput
        ImageLayout.DepthStencilAttachmentOptimal -> PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests
        ImageLayout.TransferDestinationOptimal, ImageLayout.TransferSourceOptimal -> PipelineStageMask.transfer
        ImageLayout.PresentSource -> PipelineStageMask.bottomOfPipe
        else -> if (dynamicDepthSituation) PipelineStageMask.earlyFragmentTests else PipelineStageMask.topOfPipe
    }

    private fun ImageLayout.sourceAccessMask(dynamicDepthSituation: Boolean): AccessMask = when (this) {
        ImageLayout.Undefined -> AccessMask.none
        ImageLayout.ColorAttachmentOptimal -> AccessMask.colorAttachmentWrite
        ImageLayout.DepthStencilAttachmentOptimal -> AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite
        ImageLayout.TransferDestinationOptimal -> AccessMask.transferWrite
        ImageLayout.TransferSourceOptimal -> AccessMask.transferRead
        ImageLayout.PresentSource -> AccessMask.none
        else -> if (dynamicDepthSituation) AccessMask.depthStencilAttachmentWrite else AccessMask.none
    }

    private data class ActiveFrame(
        val acquired: AcquiredSwapchainImage,
        val frameResources: FrameResources,
        val commandBuffer: CommandBuffer,
        var mainColorLayout: ImageLayout,
        var depthLayout: ImageLayout,
    )

    private data class FrameResources(
        val inFlightFence: Fence,
        val imageAvailableSemaphore: BinarySemaphore,
        val commandBuffer: CommandBuffer,
    ) {
        /**
         * Holds resources deferred during this slot's frame. They are closed once its fence has
         * signaled.
         */
        private val completedResources = ArrayList<AutoCloseable>()

        fun deferResourceRelease(resource: AutoCloseable) {
            completedResources.add(resource)
        }

        fun releaseCompletedUploads() {
            completedResources.forEach(AutoCloseable::close)
            completedResources.clear()
        }

        fun close() {
            releaseCompletedUploads()
            inFlightFence.close()
            imageAvailableSemaphore.close()
            commandBuffer.close()
        }
    }

    private sealed interface RenderTarget {
        data object Main : RenderTarget
        data class Offscreen(val framebuffer: OffscreenFramebuffer) : RenderTarget
    }
}
