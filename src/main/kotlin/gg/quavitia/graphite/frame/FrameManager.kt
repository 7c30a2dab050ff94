/*
 * Runs each frame of a Vulkan renderer that uses dynamic rendering and the LWJGL window.
 * acquireNextImage waits on the current slot's fence, closes resources deferred for that slot,
 * acquires a swapchain image and begins the slot's primary command buffer into the shared `cmd`
 * recorder. Between acquire and endAndSubmit, callers open and close rendering passes on the
 * swapchain image or on an offscreen framebuffer, with layout barriers recorded before each pass,
 * and set dynamic state that is cached per pass by a generation counter. flushForExternalRenderer
 * can submit partway through a frame and continue in a continuation buffer. endAndSubmit moves the
 * image to present layout, submits with semaphore waits and signals, presents and advances the
 * slot; a swapchain recreation rebuilds all per-image and per-slot objects.
 */
package gg.quavitia.graphite.frame

import gg.quavitia.graphite.GraphiteDraw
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
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.Renderer
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.utils.FrameProfiler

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
import net.prismclient.vulkan.api.sync.TimelineSemaphore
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
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Only pendingExternalReleases and the submitted-frame counter use thread-safe types, and each
 * slot's deferred releases are locked. The rest of this state has no locking.
 */
object FrameManager {

    /**
     * Starts at 0, and each endAndSubmit signals it with that submission's counter value. Once it
     * reaches N, the frame submission that was given N has finished on the GPU.
     */
    val frameTimeline: TimelineSemaphore = device.createTimelineSemaphore(0L)
    /**
     * Incremented once per endAndSubmit, just before the queue submission, to produce the value
     * signaled on frameTimeline. It is atomic so other threads can read it through
     * lastSubmittedFrameTimelineValue.
     */
    private val submittedFrameTimelineValue = AtomicLong()

    /**
     * Returns the frameTimeline value given to the most recent frame submission. Waiting for
     * frameTimeline to reach it waits for every frame submitted so far.
     */
    @JvmStatic
    fun lastSubmittedFrameTimelineValue(): Long = submittedFrameTimelineValue.get()

    /**
     * Indexed by swapchain image index. Each entry holds the layout the image was left in by its
     * last submitted frame. It seeds ActiveFrame.mainColorLayout at acquire and is written back
     * after submit. It is reset to Undefined whenever the swapchain is recreated.
     */
    private var imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
    /**
     * Written by updateColorLayout when the current target is not Main. depthLayout holds the
     * shared depth image's layout across frames; each ActiveFrame starts from it, and endAndSubmit
     * writes it back.
     */
    private var colorLayout = ImageLayout.Undefined
    private var depthLayout = ImageLayout.Undefined
    /**
     * Both are set after each submit from the frame's final layouts. depthInitialized is read as
     * the Main fallback in depthInitialized() when no frame is active.
     */
    private var colorInitialized = false
    private var depthInitialized = false
    /**
     * One slot per swapchain image (see frameResourceCount). Slots are used in turn through
     * currentFrameResourceIndex.
     */
    private var frameResources = createFrameResources(frameResourceCount())
    /**
     * One semaphore per swapchain image, not per slot; endAndSubmit explains why.
     */
    private var renderFinishedSemaphores = createRenderFinishedSemaphores(swapchain.images.size)
    /**
     * For each image, the fence of the slot that last submitted work for it, or null if the image
     * has not been used since the list was built. acquireNextImage waits on it before the image is
     * rendered again.
     */
    private var imagesInFlight = MutableList<Fence?>(swapchain.images.size) { null }
    private var currentFrameResourceIndex = 0
    /**
     * Holds resources deferred while no frame was recording. The next acquireNextImage moves them
     * into its slot, so they are closed only after that slot's fence passes again.
     */
    private val pendingExternalReleases = ConcurrentLinkedQueue<AutoCloseable>()
    /**
     * Non-null from a successful acquireNextImage until endAndSubmit or a swapchain recreation.
     * Every recording method returns early while it is null.
     */
    private var activeFrame: ActiveFrame? = null
    /**
     * True between cmd.beginRendering and cmd.endRendering. requestedRenderTarget is what the next
     * pass begins on. activeRenderTarget is the target of the open pass, or null when no pass is
     * open, and the getters below prefer it.
     */
    private var mainRenderingActive = false
    private var requestedRenderTarget: RenderTarget = RenderTarget.Main
    private var activeRenderTarget: RenderTarget? = null
    /**
     * The generation rises on every begin or end of rendering. The applied* fields hold the
     * generation in which each piece of dynamic state was last recorded, and -1 forces it to be
     * recorded again.
     *
     * Increased at every beginRendering and endRendering. Dynamic state recorded in an earlier
     * pass counts as stale once this changes.
     */
    private var renderingGeneration = 0L
    /**
     * The last requested viewport and scissor. They are kept so applyViewportAndScissor can record
     * them again after a new pass or command buffer makes the recorded state stale.
     */
    private var currentViewport = defaultViewport()
    private var currentScissor = defaultScissor()
    /**
     * -1 never equals renderingGeneration, which is never negative, so -1 forces the next apply
     * call to record the state.
     */
    private var appliedViewportGeneration = -1L
    private var appliedScissorGeneration = -1L
    private var appliedDepthBiasGeneration = -1L
    /**
     * Compared with each new setDepthBias request so that a repeat of the same values in the same
     * pass records nothing.
     */
    private var appliedDepthBiasConstant = 0f
    private var appliedDepthBiasSlope = 0f

    /**
     * True only between a successful acquireNextImage and the end of that frame.
     */
    fun isRecording(): Boolean {
        return activeFrame != null
    }

    /**
     * After flushForExternalRenderer, this is the continuation buffer, not the slot's primary
     * buffer.
     */
    val currentCommandBuffer: CommandBuffer?
        get() = activeFrame?.commandBuffer

    val currentImageIndex: Int?
        get() = activeFrame?.acquired?.index

    val currentRenderingGeneration: Long
        get() = renderingGeneration

    /**
     * Gives the raw Vulkan handle of the color view for the current target. For Main outside a
     * frame, it falls back to the first swapchain image's view, and it is null only when there are
     * no images.
     */
    val currentColorViewHandle: Long?
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> activeFrame?.acquired?.image?.view?.let { RawHandles.imageView(it) }
                ?: GraphiteVK.swapchain.images.firstOrNull()?.view?.let { RawHandles.imageView(it) }
            is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.imageView
        }

    /**
     * For Main this reads the active frame's tracked layout, so outside a frame it reports
     * Undefined. For offscreen targets it reports the value last given to updateColorLayout.
     */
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

    /**
     * Main uses the swapchain's surface format. Offscreen targets convert the attachment's stored
     * Vulkan format.
     */
    val currentColorFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.swapchain.format.format
            is RenderTarget.Offscreen -> GraphiteImage.formatFromVk(target.framebuffer.colorAttachment.format)
        }

    /**
     * An offscreen target with no depth attachment reports Format.Undefined.
     */
    val currentDepthFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.depthFormat
            is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.let { GraphiteImage.formatFromVk(it.format) }
                ?: Format.Undefined
        }

    /**
     * Does nothing if a frame is already recording. It can also return with activeFrame still
     * null: on a zero-sized extent, when acquisition reports out-of-date, or when the image index
     * is past the tracked lists. Callers must check isRecording before recording anything.
     */
    fun acquireNextImage() {
        if (activeFrame != null) return

        // Recreating before the acquire lets the new image come from a swapchain that matches the
        // resized window.
        if (Display.wasResized()) {
            recreateSwapchain()
        }

        val extent = swapchain.extent
        // A zero extent skips the frame before any fence wait. The slot index does not advance, so
        // the next call retries the same slot.
        if (extent.width <= 0 || extent.height <= 0) {
            activeFrame = null
            return
        }

        // Only endAndSubmit advances currentFrameResourceIndex, so a skipped frame reuses this
        // slot.
        val resources = frameResources[currentFrameResourceIndex]

        // Fences are created signaled, so the first wait on each slot returns at once. Once the
        // wait passes, this slot's command buffers and deferred resources are no longer in use and
        // can be reused or closed.
        // The fence must signal before deferred releases and pending frees run, because the GPU
        // may still use those resources until this slot's previous submission completes.
        resources.inFlightFence.wait()
        // Closes resources deferred during this slot's previous frame. Its submission has
        // finished, because the fence wait above returned.
        resources.releaseCompletedUploads()
        // Only rewinds the index. Each continuation buffer is reset when
        // nextContinuationCommandBuffer hands it out again.
        resources.resetContinuationCommandBuffers()
        // Drains every queued external release into this slot. They are closed at this slot's next
        // fence wait, after the frame starting now has completed on the GPU.
        while (true) {
            resources.deferResourceRelease(pendingExternalReleases.poll() ?: break)
        }
        MemoryManager.flushPendingFrees()

        val acquired = try {
            // The acquire signals this slot's imageAvailableSemaphore. The first submission of the
            // frame waits on it before writing the image.
            swapchain.acquireNextImage(resources.imageAvailableSemaphore)
        } catch (exception: VulkanResultException) {
            // VK_ERROR_OUT_OF_DATE_KHR
            // The frame is skipped. The next call acquires from the recreated swapchain.
            if (exception.resultCode == -1000001004) {
                recreateSwapchain()
                activeFrame = null
                return
            }
            throw exception
        }

        // An index past the tracked lists means the swapchain's image count no longer matches
        // them. The lists are rebuilt and the frame is skipped.
        if (acquired.index >= imagesInFlight.size) {
            recreateSwapchain()
            activeFrame = null
            return
        }

        // Images can come back in a different order from the slots, so another slot's submission
        // may still use this image. Its fence is awaited unless it is this slot's own fence, which
        // has already passed above.
        val previousFrameFence = imagesInFlight[acquired.index]
        if (previousFrameFence != null && previousFrameFence !== resources.inFlightFence) {
            previousFrameFence.wait()
        }
        // From now on this slot's fence guards the image.
        imagesInFlight[acquired.index] = resources.inFlightFence

        // The primary buffer is free to reset because the fence wait proved its last submission
        // finished. `cmd` is the shared recorder that other code records into.
        resources.commandBuffer.reset()
        cmd = resources.commandBuffer.begin()

        // The frame starts from the image's last known layout and the shared depth layout. Both
        // change during the frame and are written back after submit.
        activeFrame = ActiveFrame(
            acquired = acquired,
            frameResources = resources,
            commandBuffer = resources.commandBuffer,
            mainColorLayout = imageLayouts[acquired.index],
            depthLayout = depthLayout,
        )
        // Each frame starts aimed at Main with no pass open. With the generations set to -1,
        // resetViewport and resetScissor record the full-extent defaults now that isRecording is
        // true.
        requestedRenderTarget = RenderTarget.Main
        activeRenderTarget = null
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        resetViewport()
        resetScissor()
    }

    /**
     * Clears are done through the load operations of a new pass on the currently requested target.
     * If a pass on that target is already open, beginMainRendering ends it and begins again. For
     * example, clearColor=true with clearDepth=false clears color to the given RGBA and loads
     * depth.
     */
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
            colorLoadOp = if (clearColor) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            colorClearValue = if (clearColor) ClearValue.Color(ClearColorValue(red, green, blue, alpha)) else null,
            depthLoadOp = if (clearDepth) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            depthClearValue = if (clearDepth) ClearValue.DepthStencil(ClearDepthStencilValue(depth)) else null,
        )
    }

    /**
     * Switches the request to Main, then opens a pass with Load operations unless a pass on Main
     * is already open.
     */
    fun ensureMainRendering() {
        requestedRenderTarget = RenderTarget.Main
        ensureRendering()
    }

    /**
     * Uses whatever target is currently requested, with Load operations only. An already open pass
     * on that target is kept.
     */
    fun ensureRendering() {
        beginMainRendering(
            colorLoadOp = AttachmentLoadOperation.Load,
            colorClearValue = null,
            depthLoadOp = AttachmentLoadOperation.Load,
            depthClearValue = null,
        )
    }

    /**
     * Offscreen is a data class, so a request equals the open target when its framebuffer property
     * compares equal. The same framebuffer instance keeps the open pass.
     */
    fun beginFramebufferRendering(framebuffer: OffscreenFramebuffer) {
        requestedRenderTarget = RenderTarget.Offscreen(framebuffer)
        ensureRendering()
    }

    /**
     * Pending batched draws must be recorded before the pass ends. Raising the generation marks
     * viewport, scissor and depth bias as stale for the next pass.
     */
    fun endMainRendering() {
        if (!isRecording() || !mainRenderingActive) return

        GraphiteDraw.flushPendingDraw()
        cmd.endRendering()
        mainRenderingActive = false
        activeRenderTarget = null
        renderingGeneration++
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
    }

    /**
     * Line width is not cached. Pending draws are flushed first so they keep the width that was
     * current when they were queued.
     */
    fun setLineWidth(width: Float) {
        if (!isRecording()) return

        GraphiteDraw.flushPendingDraw()
        cmd.setLineWidth(width)
    }

    /**
     * Skips recording when the same constant and slope were already recorded in this pass. For
     * example, a second setDepthBias(1f, 2f) in the same pass returns at the early exit. Otherwise
     * it records the constant, a clamp of 0 and the slope.
     */
    fun setDepthBias(constant: Float, slope: Float) {
        if (!isRecording()) return

        if (
            appliedDepthBiasGeneration == renderingGeneration &&
            appliedDepthBiasConstant == constant &&
            appliedDepthBiasSlope == slope
        ) {
            return
        }

        GraphiteDraw.flushPendingDraw()
        cmd.setDepthBias(constant, 0f, slope)
        appliedDepthBiasGeneration = renderingGeneration
        appliedDepthBiasConstant = constant
        appliedDepthBiasSlope = slope
    }

    /**
     * Records line width 1 and zero depth bias without flushing pending draws. Marking zero bias
     * as applied makes a later setDepthBias(0f, 0f) in the same pass a no-op.
     */
    fun applyPipelineDynamicStateDefaults() {
        if (!isRecording()) return

        cmd.setLineWidth(1f)
        cmd.setDepthBias(0f, 0f, 0f)
        appliedDepthBiasGeneration = renderingGeneration
        appliedDepthBiasConstant = 0f
        appliedDepthBiasSlope = 0f
    }

    /**
     * Takes a bottom-left origin and flips Y with a negative height, which Vulkan allows from
     * version 1.1. For example, (0, 0, 800, 600) becomes y=600, height=-600.
     */
    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        currentViewport = Viewport(
            x = x.toFloat(),
            y = (y + height).toFloat(),
            width = width.toFloat(),
            height = -height.toFloat(),
        )
        // Outside a frame the value is only stored, and the next acquireNextImage replaces it with
        // the default.
        if (isRecording()) {
            GraphiteDraw.flushPendingDraw()
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    /**
     * For example, (0, 0, 800, 600) stays y=0, height=600.
     */
    fun setInvertedViewport(x: Int, y: Int, width: Int, height: Int) {
        // Vulkan's own orientation, not flipped: the same area with a positive height.
        currentViewport = Viewport(
            x = x.toFloat(),
            y = y.toFloat(),
            width = width.toFloat(),
            height = height.toFloat(),
        )
        if (isRecording()) {
            GraphiteDraw.flushPendingDraw()
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    /**
     * Covers the whole requested target, flipped the same way as setViewport.
     */
    fun resetViewport() {
        currentViewport = defaultViewport()
        if (isRecording()) {
            GraphiteDraw.flushPendingDraw()
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    /**
     * Turns a bottom-left rectangle into Vulkan's top-left offset, using the requested target's
     * height. With height 600, y=100 and height=200 give offset y=300. Negative inputs clamp to 0,
     * and an offset that would fall above the top clamps to 0.
     */
    fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        val targetHeight = max(1, currentExtent().height)
        currentScissor = Rect2D(
            offset = Offset2D(
                x = max(0, x),
                y = max(0, targetHeight - (y + height)),
            ),
            extent = Extent2D(
                width = max(0, width),
                height = max(0, height),
            ),
        )
        if (isRecording()) {
            GraphiteDraw.flushPendingDraw()
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    fun resetScissor() {
        currentScissor = defaultScissor()
        if (isRecording()) {
            GraphiteDraw.flushPendingDraw()
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    /**
     * Returns the stored values in their recorded form. After setViewport(0, 0, 800, 600) this is
     * [0, 600, 800, -600], not the arguments that were passed.
     */
    fun getViewport(): FloatArray = floatArrayOf(
        currentViewport.x,
        currentViewport.y,
        currentViewport.width,
        currentViewport.height,
    )

    /**
     * Records the stored viewport and scissor only if they have not been recorded since the last
     * pass or command-buffer change. Unlike the setters, it does not flush pending draws.
     */
    fun applyViewportAndScissor() {
        if (!isRecording()) return

        if (appliedViewportGeneration != renderingGeneration) {
            cmd.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
        if (appliedScissorGeneration != renderingGeneration) {
            cmd.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    /**
     * Handles whichever target is requested, not only Main. It returns early if that target is
     * already open with no clear wanted. Otherwise it ends any open pass, records layout barriers,
     * turns Load into Clear for attachments with undefined contents, and begins the new pass.
     */
    private fun beginMainRendering(
        colorLoadOp: AttachmentLoadOperation,
        colorClearValue: ClearValue.Color?,
        depthLoadOp: AttachmentLoadOperation,
        depthClearValue: ClearValue.DepthStencil?,
    ) {
        if (!isRecording()) return

        val targetFramebuffer = requestedRenderTarget
        // Load operations only take effect at beginRendering, so requesting a clear on an already
        // active pass with the same target needs an end and a restart.
        // When the same target is already rendering and nothing needs clearing, nothing is done. A
        // clear request on an active target ends rendering and begins it again, so the Clear load
        // op takes effect.
        val needsClear = colorLoadOp != AttachmentLoadOperation.Load || depthLoadOp != AttachmentLoadOperation.Load
        // This is the only path that keeps the open pass. The target must be the same one, and no
        // clear may be requested.
        if (
            mainRenderingActive &&
            activeRenderTarget == targetFramebuffer &&
            !(needsClear && activeRenderTarget == targetFramebuffer)
        ) {
            return
        }

        // Reached when the target changes or a clear is wanted. The old pass is closed with the
        // same bookkeeping as endMainRendering.
        if (mainRenderingActive && (activeRenderTarget != targetFramebuffer || needsClear)) {
            GraphiteDraw.flushPendingDraw()
            cmd.endRendering()
            mainRenderingActive = false
            activeRenderTarget = null
            renderingGeneration++
            appliedViewportGeneration = -1L
            appliedScissorGeneration = -1L
            appliedDepthBiasGeneration = -1L
        }

        // Read before the transition, which marks the main attachments attachment-optimal and
        // would hide that they were Undefined.
        val colorRendered = colorInitialized(targetFramebuffer)
        val depthRendered = depthInitialized(targetFramebuffer)
        transitionAttachmentsForRendering(targetFramebuffer)

        // Loading undefined contents is not meaningful, so a first use clears instead. On a fresh
        // swapchain image, Load becomes Clear to opaque black (0, 0, 0, 1), and the depth below
        // clears to 1.
        val resolvedColorLoadOp = if (!colorRendered && colorLoadOp == AttachmentLoadOperation.Load) {
            AttachmentLoadOperation.Clear
        } else {
            colorLoadOp
        }
        // An explicit clear value wins. The default applies only when the attachment was never
        // rendered and no value was given.
        val resolvedColorClearValue = if (
            !colorRendered &&
            resolvedColorLoadOp == AttachmentLoadOperation.Clear
        ) {
            colorClearValue ?: ClearValue.Color(ClearColorValue(0f, 0f, 0f, 1f))
        } else {
            colorClearValue
        }
        val resolvedDepthLoadOp = if (!depthRendered && depthLoadOp == AttachmentLoadOperation.Load) {
            AttachmentLoadOperation.Clear
        } else {
            depthLoadOp
        }
        val resolvedDepthClearValue = if (
            !depthRendered &&
            resolvedDepthLoadOp == AttachmentLoadOperation.Clear
        ) {
            depthClearValue ?: ClearValue.DepthStencil(ClearDepthStencilValue(1f))
        } else {
            depthClearValue
        }
        // The render area covers the whole target from the origin.
        val renderAreaExtent = currentExtent(targetFramebuffer)

        val colorAttachment = RenderingAttachmentInfo(
            imageView = when (targetFramebuffer) {
                // Main needs an acquired image. The isRecording check above ensures activeFrame is
                // set.
                RenderTarget.Main -> requireNotNull(activeFrame).acquired.image.view
                is RenderTarget.Offscreen -> targetFramebuffer.framebuffer.colorAttachment.descriptorImageView()
            },
            imageLayout = ImageLayout.ColorAttachmentOptimal,
            loadOp = resolvedColorLoadOp,
            storeOp = AttachmentStoreOperation.Store,
            clearValue = resolvedColorClearValue,
        )
        // If the target has no depth view, such as an offscreen framebuffer without depth, the
        // pass is begun with no depth attachment.
        val depthAttachment = currentDepthView(targetFramebuffer)?.let { depthView ->
            RenderingAttachmentInfo(
                imageView = depthView,
                imageLayout = ImageLayout.DepthStencilAttachmentOptimal,
                loadOp = resolvedDepthLoadOp,
                storeOp = AttachmentStoreOperation.Store,
                clearValue = resolvedDepthClearValue,
            )
        }

        cmd.beginRendering(
            RenderingInfo(
                renderArea = Rect2D(Offset2D(), renderAreaExtent),
                colorAttachments = listOf(colorAttachment),
                depthAttachment = depthAttachment,
            ),
        )
        mainRenderingActive = true
        activeRenderTarget = targetFramebuffer
        // The generation changes on every begin, so apply calls record viewport, scissor and bias
        // again inside this pass.
        renderingGeneration++
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        markInitialized(targetFramebuffer)
    }

    /**
     * Lets callers record the layout barriers for the requested target without beginning a pass.
     */
    fun transitionAttachmentsForRendering() {
        transitionAttachmentsForRendering(requestedRenderTarget)
    }

    private fun transitionAttachmentsForRendering(targetFramebuffer: RenderTarget) {
        when (targetFramebuffer) {
            RenderTarget.Main -> transitionMainAttachmentsForRendering()
            is RenderTarget.Offscreen -> transitionOffscreenAttachmentsForRendering(targetFramebuffer.framebuffer)
        }
    }

    /**
     * Records one barrier call with up to two image barriers, built from the tracked layouts.
     * Afterward both layouts are marked attachment-optimal. Further calls then emit nothing until
     * updateColorLayout or the present transition changes the tracked state. Does nothing without
     * an active frame.
     */
    private fun transitionMainAttachmentsForRendering() {
        val frame = activeFrame ?: return
        val barriers = buildList {
            if (frame.mainColorLayout != ImageLayout.ColorAttachmentOptimal) {
                add(
                    ImageBarrier(
                        image = frame.acquired.image,
                        oldLayout = frame.mainColorLayout,
                        newLayout = ImageLayout.ColorAttachmentOptimal,
                        srcStageMask = frame.mainColorLayout.sourceStageMask(depth = false),
                        dstStageMask = PipelineStageMask.colorAttachmentOutput,
                        srcAccessMask = frame.mainColorLayout.sourceAccessMask(depth = false),
                        dstAccessMask = AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite,
                        subresourceRange = colorSubresourceRange(),
                    ),
                )
            }
            // The depth image is one image shared by all swapchain images. Its frame layout starts
            // from the global depthLayout, and endAndSubmit writes it back there.
            if (frame.depthLayout != ImageLayout.DepthStencilAttachmentOptimal) {
                add(
                    ImageBarrier(
                        image = GraphiteVK.getDepthImage(),
                        oldLayout = frame.depthLayout,
                        newLayout = ImageLayout.DepthStencilAttachmentOptimal,
                        srcStageMask = frame.depthLayout.sourceStageMask(depth = true),
                        dstStageMask = PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests,
                        srcAccessMask = frame.depthLayout.sourceAccessMask(depth = true),
                        dstAccessMask = AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite,
                        subresourceRange = depthSubresourceRange(),
                    ),
                )
            }
        }
        if (barriers.isNotEmpty()) {
            cmd.pipelineBarrier(barriers)
        }
        frame.mainColorLayout = ImageLayout.ColorAttachmentOptimal
        frame.depthLayout = ImageLayout.DepthStencilAttachmentOptimal
    }

    /**
     * Offscreen attachments track their own layouts through transitionTo, so no layout state is
     * kept here for them. The depth barrier is recorded only if a depth attachment exists.
     */
    private fun transitionOffscreenAttachmentsForRendering(framebuffer: OffscreenFramebuffer) {
        framebuffer.colorAttachment.transitionTo(
            recorder = cmd,
            newLayout = ImageLayout.ColorAttachmentOptimal,
            destinationStage = PipelineStageMask.colorAttachmentOutput,
            destinationAccess = AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite,
        )
        framebuffer.depthAttachment?.transitionTo(
            recorder = cmd,
            newLayout = ImageLayout.DepthStencilAttachmentOptimal,
            destinationStage = PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests,
            destinationAccess = AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite,
        )
    }

    /**
     * Submits the work recorded so far in the middle of a frame, with no fence and no signals,
     * then continues recording in a continuation buffer from the same slot. Returns false when no
     * frame is recording.
     */
    fun flushForExternalRenderer(): Boolean {
        val frame = activeFrame ?: return false
        val startNs = FrameProfiler.begin()
        // Opening and closing a pass on Main applies the barriers and any first-use clear. It also
        // leaves no pass open, since a Vulkan command buffer cannot end inside one.
        ensureMainRendering()
        endMainRendering()
        TransferManager.flush()
        val transferBatchValue = TransferManager.lastSubmittedBatchValue()

        val commandBuffer = cmd.end()
        // The upload timeline value this submission may need to wait for.
        val uploadTimelineValue = ImmediateCommandBuffers.prepareUploadsForFrameSubmit()
        // The image-available wait is added only once per frame, because a binary semaphore wait
        // consumes the signal. Upload and transfer waits are added only when the value is above
        // what an earlier submission in this frame already waited for. If the first flush waited
        // for upload value 5, a later submit that still sees 5 adds no wait.
        val waits = buildList {
            if (!frame.imageAvailableConsumed) {
                add(
                    SemaphoreWait(
                        frame.frameResources.imageAvailableSemaphore,
                        PipelineStageMask.colorAttachmentOutput + PipelineStageMask.transfer,
                    ),
                )
            }
            if (uploadTimelineValue > frame.consumedUploadTimelineValue) {
                add(
                    SemaphoreWait(
                        semaphore = ImmediateCommandBuffers.uploadTimeline,
                        stageMask = PipelineStageMask.allGraphics,
                        value = uploadTimelineValue,
                    ),
                )
            }
            if (transferBatchValue > frame.consumedTransferBatchValue) {
                add(
                    SemaphoreWait(
                        semaphore = TransferManager.batchTimeline(),
                        stageMask = PipelineStageMask.allCommands,
                        value = transferBatchValue,
                    ),
                )
            }
        }
        // The queue is shared with other submitters. Vulkan requires queue submissions to be
        // externally synchronized, so the lock serializes them.
        GraphiteQueue.withQueueLock(graphicsQueue) {
            graphicsQueue.submit(
                listOf(
                    QueueSubmission(
                        commandBuffers = listOf(commandBuffer),
                        waitSemaphores = waits,
                    ),
                ),
            )
        }
        // maxOf keeps the consumed values from moving backward.
        frame.imageAvailableConsumed = true
        frame.consumedUploadTimelineValue = maxOf(frame.consumedUploadTimelineValue, uploadTimelineValue)
        frame.consumedTransferBatchValue = maxOf(frame.consumedTransferBatchValue, transferBatchValue)

        // The submitted buffer may still be running, so recording continues in another one.
        // Continuation buffers are rewound only after this slot's fence wait. The new buffer has
        // no bound pipeline and no recorded dynamic state, so both are invalidated.
        val nextCommandBuffer = frame.frameResources.nextContinuationCommandBuffer()
        frame.commandBuffer = nextCommandBuffer
        cmd = nextCommandBuffer.begin()
        Renderer.invalidatePipelineBinding()
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        FrameProfiler.end("skia.flush", startNs)
        return true
    }

    /**
     * Closes any pass and moves the image to PresentSource. It then submits with the slot fence
     * and signals, writes the layouts back, presents and advances the slot, and the finally block
     * does this last part even when present throws. Does nothing without an active frame.
     */
    fun endAndSubmit() {
        val frame = activeFrame ?: return
        val submitStartNs = FrameProfiler.begin()
        val imageIndex = frame.acquired.index
        // Render-finished semaphores are indexed by swapchain image, not by frame slot. A
        // semaphore is signaled again only after that image has been reacquired, which follows the
        // present that waited on it. The present that waits on this semaphore is tied to the
        // image, so a per-slot semaphore could be signaled again while an earlier present still
        // waits on it.
        val renderFinishedSemaphore = renderFinishedSemaphores[imageIndex]
        endMainRendering()
        val presentBarriers = buildList {
            // If nothing rendered to the image this frame, its layout can still be Undefined, and
            // the barrier goes straight from Undefined to PresentSource.
            if (frame.mainColorLayout != ImageLayout.PresentSource) {
                add(
                    ImageBarrier(
                        image = frame.acquired.image,
                        oldLayout = frame.mainColorLayout,
                        newLayout = ImageLayout.PresentSource,
                        srcStageMask = frame.mainColorLayout.sourceStageMask(depth = false),
                        dstStageMask = PipelineStageMask.bottomOfPipe,
                        srcAccessMask = frame.mainColorLayout.sourceAccessMask(depth = false),
                        dstAccessMask = AccessMask.none,
                        subresourceRange = colorSubresourceRange(),
                    ),
                )
            }
        }
        if (presentBarriers.isNotEmpty()) {
            cmd.pipelineBarrier(presentBarriers)
        }
        frame.mainColorLayout = ImageLayout.PresentSource
        // Flushed after the last recording, so this submit can wait on the final transfer batch.
        TransferManager.flush()
        val transferBatchValue = TransferManager.lastSubmittedBatchValue()

        val commandBuffer = cmd.end()
        // Reset just before the submission that signals it. acquireNextImage waits on it the next
        // time this slot comes around.
        frame.frameResources.inFlightFence.reset()
        val uploadTimelineValue = ImmediateCommandBuffers.prepareUploadsForFrameSubmit()
        val waits = buildList {
            if (!frame.imageAvailableConsumed) {
                add(
                    SemaphoreWait(
                        frame.frameResources.imageAvailableSemaphore,
                        PipelineStageMask.colorAttachmentOutput + PipelineStageMask.transfer,
                    ),
                )
            }
            if (uploadTimelineValue > frame.consumedUploadTimelineValue) {
                add(
                    SemaphoreWait(
                        semaphore = ImmediateCommandBuffers.uploadTimeline,
                        stageMask = PipelineStageMask.allGraphics,
                        value = uploadTimelineValue,
                    ),
                )
            }
            if (transferBatchValue > frame.consumedTransferBatchValue) {
                add(
                    SemaphoreWait(
                        semaphore = TransferManager.batchTimeline(),
                        stageMask = PipelineStageMask.allCommands,
                        value = transferBatchValue,
                    ),
                )
            }
        }
        // The value this submission signals on frameTimeline.
        val submittedFrameValue = submittedFrameTimelineValue.incrementAndGet()

        // The single submission signals three things: renderFinished for present, frameTimeline
        // for frame-completion waits, and the slot fence for the next acquire.
        GraphiteQueue.withQueueLock(graphicsQueue) {
            graphicsQueue.submit(
                listOf(
                    QueueSubmission(
                        commandBuffers = listOf(commandBuffer),
                        waitSemaphores = waits,
                        signalSemaphores = listOf(
                            SemaphoreSignal(renderFinishedSemaphore),
                            SemaphoreSignal(semaphore = frameTimeline, value = submittedFrameValue),
                        ),
                    ),
                ),
                fence = frame.frameResources.inFlightFence,
            )
        }
        // Written back so the next acquire of this image starts its barrier from PresentSource.
        // The flags follow the final layouts.
        imageLayouts[imageIndex] = frame.mainColorLayout
        depthLayout = frame.depthLayout
        colorInitialized = frame.mainColorLayout != ImageLayout.Undefined
        depthInitialized = frame.depthLayout != ImageLayout.Undefined

        // Keeps the finally block from recreating a second time after the catch has already
        // recreated.
        var recreatedAfterPresent = false

        try {
            try {
                GraphiteQueue.withQueueLock(presentQueue) {
                    presentQueue.present(swapchain, imageIndex, renderFinishedSemaphore)
                }
            } catch (exception: VulkanResultException) {
                // VK_ERROR_OUT_OF_DATE_KHR or VK_SUBOPTIMAL_KHR
                if (
                    exception.resultCode == -1000001004 ||
                    exception.resultCode == 1000001003
                ) {
                    recreateSwapchain()
                    recreatedAfterPresent = true
                } else {
                    throw exception
                }
            }
        } finally {
            // An acquire that reported suboptimal still presented. The swapchain is rebuilt now so
            // later frames match the surface.
            if (frame.acquired.suboptimal && !recreatedAfterPresent) {
                recreateSwapchain()
            }
            // This runs in finally, so the frame is cleared and the slot advances even when
            // present throws. With 3 slots the index cycles 0, 1, 2, 0.
            activeFrame = null
            // After a recreation here the index was reset to 0, so this step moves to slot 1, or
            // to 0 when there is only one slot.
            currentFrameResourceIndex = (currentFrameResourceIndex + 1) % frameResources.size
            FrameProfiler.end("submit", submitStartNs)
        }
    }

    /**
     * Uploads are released the same way as any other deferred resource.
     */
    fun deferUploadRelease(upload: GpuBuffer) {
        deferResourceRelease(upload)
    }

    /**
     * During a frame the resource joins the current slot and is closed after this frame's
     * submission completes. Outside a frame it is queued and handed to the next acquired slot.
     */
    fun deferResourceRelease(resource: AutoCloseable) {
        activeFrame?.frameResources?.deferResourceRelease(resource)
            ?: pendingExternalReleases.add(resource)
    }

    /**
     * Keeps tracking in step when other code changes the color image's layout. For Main it updates
     * the active frame, and nothing changes without one. Other targets write colorLayout.
     * Undefined never clears colorInitialized here.
     */
    fun updateColorLayout(layout: ImageLayout) {
        if ((activeRenderTarget ?: requestedRenderTarget) == RenderTarget.Main) {
            activeFrame?.mainColorLayout = layout
        } else {
            colorLayout = layout
        }
        if (layout != ImageLayout.Undefined) colorInitialized = true
    }

    /**
     * Refused while recording, because recreation drops activeFrame and closes the command buffers
     * it uses.
     */
    fun forceRecreateSwapchain(): Boolean {
        if (isRecording()) return false
        recreateSwapchain()
        return true
    }

    /**
     * waitIdle runs first so no GPU work still uses the fences, semaphores, command buffers or
     * swapchain that are about to be closed. All tracking returns to its starting state. The old
     * swapchain is passed to GraphiteVK and closed only after the new one exists.
     */
    private fun recreateSwapchain() {
        device.waitIdle()
        mainRenderingActive = false
        activeFrame = null
        activeRenderTarget = null
        requestedRenderTarget = RenderTarget.Main
        renderingGeneration = 0L

        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L

        val oldSwapchain = swapchain
        GraphiteVK.recreateSwapchain(oldSwapchain)
        imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
        imagesInFlight = MutableList(swapchain.images.size) { null }
        colorLayout = ImageLayout.Undefined
        depthLayout = ImageLayout.Undefined
        colorInitialized = false
        depthInitialized = false

        // Closing a slot also closes its deferred resources. That is allowed here because waitIdle
        // has returned.
        frameResources.forEach(FrameResources::close)
        frameResources = createFrameResources(frameResourceCount())

        renderFinishedSemaphores.forEach(BinarySemaphore::close)
        renderFinishedSemaphores = createRenderFinishedSemaphores(swapchain.images.size)

        currentFrameResourceIndex = 0
        oldSwapchain.close()
    }

    /**
     * There is one frame slot per swapchain image, and at least one.
     * Kept at 1 or more so that the slot rotation modulo never divides by zero.
     */
    private fun frameResourceCount(): Int = swapchain.images.size.coerceAtLeast(1)

    /**
     * Fences start signaled so the first acquireNextImage wait on each slot returns at once.
     */
    private fun createFrameResources(count: Int): MutableList<FrameResources> {
        return MutableList(count) {
            FrameResources(
                inFlightFence = device.createFence(true),
                imageAvailableSemaphore = device.createBinarySemaphore(),
                commandBuffer = commandPool.allocatePrimary(),
            )
        }
    }

    /**
     * At least one semaphore is created, even for a count of 0.
     */
    private fun createRenderFinishedSemaphores(count: Int): List<BinarySemaphore> {
        return List(count.coerceAtLeast(1)) {
            device.createBinarySemaphore()
        }
    }

    /**
     * Covers the full requested target with Y flipped. A 1920x1080 target gives y=1080,
     * height=-1080.
     */
    private fun defaultViewport() = Viewport(
        x = 0f,
        y = currentExtent().height.toFloat(),
        width = currentExtent().width.toFloat(),
        height = -currentExtent().height.toFloat(),
    )

    /**
     * Covers the full requested target from the origin.
     */
    private fun defaultScissor() = Rect2D(
        offset = Offset2D(),
        extent = currentExtent(),
    )

    /**
     * Defaults to the requested target, which is also what setScissor and the default viewport and
     * scissor measure against.
     */
    private fun currentExtent(targetFramebuffer: RenderTarget = requestedRenderTarget): Extent2D {
        return when (targetFramebuffer) {
            RenderTarget.Main -> Extent2D(
                width = GraphiteVK.swapchain.extent.width,
                height = GraphiteVK.swapchain.extent.height,
            )
            is RenderTarget.Offscreen -> Extent2D(
                width = targetFramebuffer.framebuffer.width,
                height = targetFramebuffer.framebuffer.height,
            )
        }
    }

    /**
     * Main always uses the shared depth image view. Offscreen targets use a depth view only if
     * they have a depth attachment.
     */
    private fun currentDepthView(targetFramebuffer: RenderTarget): ImageView? = when (targetFramebuffer) {
        RenderTarget.Main -> GraphiteVK.getDepthImageView()
        is RenderTarget.Offscreen -> targetFramebuffer.framebuffer.depthAttachment?.descriptorImageView()
    }

    // Offscreen images track the raw Vulkan layout, where 0 is VK_IMAGE_LAYOUT_UNDEFINED.
    private fun colorInitialized(targetFramebuffer: RenderTarget): Boolean {
        // For Main this is true only inside a frame whose image layout is not Undefined.
        return when (targetFramebuffer) {
            RenderTarget.Main -> currentMainColorLayout() != ImageLayout.Undefined
            is RenderTarget.Offscreen -> targetFramebuffer.framebuffer.colorAttachment.currentLayout != 0
        }
    }

    /**
     * Undefined when no frame is active.
     */
    private fun currentMainColorLayout(): ImageLayout {
        return activeFrame?.mainColorLayout ?: ImageLayout.Undefined
    }

    /**
     * Main reads the active frame's depth layout, or the global flag outside a frame. An offscreen
     * target without depth counts as initialized, so no depth clear is forced.
     */
    private fun depthInitialized(targetFramebuffer: RenderTarget): Boolean {
        return when (targetFramebuffer) {
            RenderTarget.Main -> activeFrame?.depthLayout?.let { it != ImageLayout.Undefined } ?: depthInitialized
            is RenderTarget.Offscreen -> {
                targetFramebuffer.framebuffer.depthAttachment?.currentLayout?.let { it != 0 } ?: true
            }
        }
    }

    private fun markInitialized(targetFramebuffer: RenderTarget) {
        when (targetFramebuffer) {
            RenderTarget.Main -> Unit
            is RenderTarget.Offscreen -> Unit
        }
    }

    /**
     * Combined depth-stencil formats need both aspects in a layout transition. All other depth
     * formats use only the depth aspect.
     */
    private fun depthSubresourceRange(): ImageSubresourceRange {
        val aspect = when (GraphiteVK.depthFormat) {
            Format.D24_UNorm_S8_UInt,
            Format.D32_SFloat_S8_UInt,
            -> ImageAspect.depth + ImageAspect.stencil
            else -> ImageAspect.depth
        }
        return ImageSubresourceRange(
            aspectMask = aspect,
            mipLevelCount = 1,
            arrayLayerCount = 1,
        )
    }

    /**
     * Undefined waits on nothing, so it uses TopOfPipe. PresentSource uses BottomOfPipe because
     * ordering with presentation goes through semaphores.
     * Undefined maps to topOfPipe with no access, since no earlier contents need to be kept.
     */
    private fun ImageLayout.sourceStageMask(depth: Boolean): PipelineStageMask {
        return when (this) {
            ImageLayout.Undefined -> PipelineStageMask.topOfPipe
            ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.colorAttachmentOutput
            ImageLayout.DepthStencilAttachmentOptimal -> {
                PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests
            }
            // Transfer layouts wait on the transfer stage, so copies finish before the image is
            // used as an attachment.
            ImageLayout.TransferDestinationOptimal,
            ImageLayout.TransferSourceOptimal,
            -> PipelineStageMask.transfer
            ImageLayout.PresentSource -> PipelineStageMask.bottomOfPipe
            else -> if (depth) PipelineStageMask.earlyFragmentTests else PipelineStageMask.topOfPipe
        }
    }

    /**
     * Paired with sourceStageMask. Attachment and transfer layouts make their earlier writes
     * available. Undefined and PresentSource have nothing to make available. An unlisted layout
     * assumes depth writes for depth and nothing for color.
     */
    private fun ImageLayout.sourceAccessMask(depth: Boolean): AccessMask {
        return when (this) {
            ImageLayout.Undefined,
            ImageLayout.PresentSource,
            -> AccessMask.none
            ImageLayout.ColorAttachmentOptimal -> AccessMask.colorAttachmentWrite
            ImageLayout.DepthStencilAttachmentOptimal -> {
                AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite
            }
            ImageLayout.TransferDestinationOptimal -> AccessMask.transferWrite
            ImageLayout.TransferSourceOptimal -> AccessMask.transferRead
            else -> if (depth) AccessMask.depthStencilAttachmentWrite else AccessMask.none
        }
    }

    /**
     * The per-slot objects, owned by one slot and closed together in close. As a data class, its
     * equality covers only the three constructor properties, not the lists in its body.
     */
    private data class FrameResources(
        val inFlightFence: Fence,
        val imageAvailableSemaphore: BinarySemaphore,
        val commandBuffer: CommandBuffer,
    ) {
        /**
         * Holds resources deferred during this slot's frame. It is touched only under the
         * instance's monitor, because deferResourceRelease and releaseCompletedUploads are both
         * synchronized.
         */
        private val completedResources = mutableListOf<AutoCloseable>()
        /**
         * Continuation buffers are kept across frames for reuse. continuationIndex counts how many
         * have been handed out in the current frame.
         */
        private val continuationCommandBuffers = mutableListOf<CommandBuffer>()
        private var continuationIndex = 0

        /**
         * Reuses a cached buffer when one is available and allocates otherwise. For example, a
         * second flush in a frame with one cached buffer finds index 1 and allocates a new buffer,
         * and the list grows to two.
         */
        fun nextContinuationCommandBuffer(): CommandBuffer {
            val nextIndex = continuationIndex
            val nextCommandBuffer = if (nextIndex < continuationCommandBuffers.size) {
                // The reset happens here, after the fence wait in acquireNextImage has proved the
                // buffer idle.
                continuationCommandBuffers[nextIndex].also { it.reset() }
            } else {
                commandPool.allocatePrimary().also { continuationCommandBuffers += it }
            }
            continuationIndex++
            return nextCommandBuffer
        }

        fun resetContinuationCommandBuffers() {
            continuationIndex = 0
        }

        @Synchronized
        fun deferResourceRelease(resource: AutoCloseable) {
            completedResources += resource
        }

        @Synchronized
        fun releaseCompletedUploads() {
            completedResources.forEach(AutoCloseable::close)
            completedResources.clear()
        }

        /**
         * Deferred resources are closed first, then the continuation buffers, then the sync
         * objects and the primary buffer.
         */
        fun close() {
            releaseCompletedUploads()
            continuationCommandBuffers.forEach(CommandBuffer::close)
            continuationCommandBuffers.clear()
            continuationIndex = 0
            inFlightFence.close()
            imageAvailableSemaphore.close()
            commandBuffer.close()
        }
    }

    /**
     * The mutable state of one recording frame. The consumed fields stop a second submission in
     * the same frame from waiting again on a signal it has already used.
     */
    private data class ActiveFrame(
        val acquired: AcquiredSwapchainImage,
        val frameResources: FrameResources,
        var commandBuffer: CommandBuffer,
        var mainColorLayout: ImageLayout,
        var depthLayout: ImageLayout,
        var imageAvailableConsumed: Boolean = false,
        var consumedUploadTimelineValue: Long = 0L,
        var consumedTransferBatchValue: Long = 0L,
    )

    /**
     * The target of a rendering pass. Main means the acquired swapchain image with the shared
     * depth image; Offscreen wraps a framebuffer.
     */
    private sealed interface RenderTarget {
        data object Main : RenderTarget
        data class Offscreen(val framebuffer: OffscreenFramebuffer) : RenderTarget
    }
}
