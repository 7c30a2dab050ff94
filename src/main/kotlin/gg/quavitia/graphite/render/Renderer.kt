/*
 * Keeps a few pieces of frame-level state: the last pipeline handed in, a one-time pre-init flag,
 * a pending swapchain-recreate request and a startup-blit flag. Everything else is forwarded to
 * GraphiteRenderer, GraphiteDraw and FrameManager. The expected order is preInit once, then per
 * frame beginFrame, pass calls and endFrame. boundPipeline is cleared whenever a pass or frame
 * ends or the binding is invalidated.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import org.lwjgl.vulkan.VkCommandBuffer

/**
 * Compatibility facade over Graphite frame ownership.
 *
 * Delegates frame, pass, viewport and scissor handling to [GraphiteRenderer],
 * [GraphiteDraw] and [FrameManager].
 */
object Renderer {
    /**
     * Only records which pipeline callers reported. Ending a frame or pass, or
     * invalidatePipelineBinding, resets it to null.
     */
    var boundPipeline: RuntimeGraphicsPipeline? = null
        private set

    private var preInitialized = false
    private var swapchainUpdate = false
    @Volatile private var startupBlitActive = false

    fun preInit() {
        if (preInitialized) return
        GraphiteRenderer.initialize()
        Pipelines.prewarmCommonPipelines()
        // Set only after prewarm returns, so if prewarm throws, the next preInit call runs again.
        preInitialized = true
    }

    fun beginFrame() {
        GraphiteRenderer.initialize()
        // A request from scheduleSwapChainUpdate is applied here before the frame begins. Clearing
        // the flag afterwards makes each request trigger one recreation.
        if (swapchainUpdate) {
            FrameManager.forceRecreateSwapchain()
            swapchainUpdate = false
        }
        GraphiteRenderer.beginFrame()
    }

    fun endFrame() {
        GraphiteRenderer.endFrame()
        boundPipeline = null
    }

    fun endRenderPass() {
        FrameManager.endMainRendering()
        boundPipeline = null
    }

    fun beginRendering(framebuffer: OffscreenFramebuffer?): Boolean {
        // Returns false without starting any rendering when no command recording is active;
        // callers must check the result before drawing.
        if (!FrameManager.isRecording()) return false
        if (framebuffer != null) {
            FrameManager.beginFramebufferRendering(framebuffer)
        } else {
            FrameManager.ensureMainRendering()
        }
        return true
    }

    fun bindMainTarget() {
        FrameManager.ensureMainRendering()
        FrameManager.resetViewport()
        FrameManager.resetScissor()
    }

    fun beginMainPass() = bindMainTarget()

    fun endMainPass() {
        FrameManager.endMainRendering()
        boundPipeline = null
    }

    /**
     * Ends and immediately restarts main rendering, then restores the default viewport and scissor
     * for the new pass.
     */
    fun readMainTarget() {
        FrameManager.endMainRendering()
        FrameManager.ensureMainRendering()
        FrameManager.resetViewport()
        FrameManager.resetScissor()
    }

    fun setPipeline(pipeline: RuntimeGraphicsPipeline?) {
        boundPipeline = pipeline
    }

    /**
     * Unlike setPipeline, a null argument leaves the current binding unchanged.
     */
    fun setUniforms(pipeline: RuntimeGraphicsPipeline?) {
        pipeline?.let { boundPipeline = it }
    }

    /**
     * Clears both this object's record and GraphiteDraw's, so neither side assumes a pipeline is
     * still bound.
     */
    fun invalidatePipelineBinding() {
        boundPipeline = null
        GraphiteDraw.invalidatePipelineBinding()
    }

    @JvmStatic val isRecording: Boolean get() = GraphiteRenderer.isRecording()

    @JvmStatic fun setStartupBlitActive(value: Boolean) { startupBlitActive = value }

    @JvmStatic fun isStartupBlitActive(): Boolean = startupBlitActive

    val commandBuffer: VkCommandBuffer? get() = GraphiteInterop.commandBuffer()

    /**
     * Only raises the flag; the recreation happens at the next beginFrame.
     */
    @JvmStatic fun scheduleSwapChainUpdate() { swapchainUpdate = true }

    @JvmStatic fun setViewport(x: Int, y: Int, width: Int, height: Int) =
        FrameManager.setViewport(x, y, width, height)

    fun setInvertedViewport(x: Int, y: Int, width: Int, height: Int) =
        FrameManager.setInvertedViewport(x, y, width, height)

    fun resetViewport() = FrameManager.resetViewport()

    @JvmStatic fun setScissor(x: Int, y: Int, width: Int, height: Int) =
        FrameManager.setScissor(x, y, width, height)

    fun resetScissor() = FrameManager.resetScissor()

    @JvmStatic fun getViewport(): FloatArray = FrameManager.getViewport()
}
