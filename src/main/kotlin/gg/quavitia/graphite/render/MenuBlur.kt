/*
 * Blurs a copy of the main color image whenever a screen other than a C_95462098 is open, then
 * draws the result back over the frame. renderIfNeeded advances a time-based fade and copies the
 * main color buffer into a capture image. It then runs an even number of alternating horizontal
 * and vertical blur passes that ping-pong between two images, and compositeBlur alpha-blends the
 * last one onto the main target. The three images live in blurTargets and are reused until the
 * window size changes. Each pass and the composite save the render state they touch and restore it
 * in a finally block.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import gg.quavitia.graphite.render.textures.Textures

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_95462098
import org.lwjgl.opengl.GL11
import org.lwjgl.vulkan.VK10

/**
 * Blurs the current frame behind open screens, fading the blur in and out.
 *
 * - No screen or title screen: blur fades out
 * - Any other screen: blur fades in
 */
object MenuBlur {
    // Current fade progress (0 = no blur, 1 = fully blurred)
    private var fadeProgress = 0f

    // Last recorded timestamp for delta calculation
    private var lastTimeMs = 0L

    // Allocated blur targets - persistent and reused across frames
    private var blurTargets: BlurTargets? = null

    // Fade speed in progress units per second
    private const val FADE_SPEED = 3.0f

    // Number of horizontal/vertical pass pairs at full fade
    private const val BLUR_ITERATIONS = 3

    // Blur radius multiplier (higher = broader)
    private const val BLUR_RADIUS = 1.75f

    /**
     * Has no effect; the blur images are only created on the first frame that needs them.
     */
    @JvmStatic
    fun init() {
        // No-op.
    }

    /**
     * Returns the singleton itself, exposed as a static method through JvmStatic.
     */
    @JvmStatic
    fun getInstance(): MenuBlur = this

    /**
     * Called every frame, handles blur rendering when necessary.
     */
    fun renderIfNeeded() {
        val mc = Minecraft.m_20213497()
        // This returns before the clock is read, so after frames spent not recording, the next
        // delta covers the whole gap; a large delta does no harm because the clamp below stops the
        // fade at its target.
        if (!gg.quavitia.graphite.render.Renderer.isRecording) return

        val now = System.currentTimeMillis()
        // On the first frame, or after resetFade, the delta comes out as zero instead of the whole
        // time since the epoch.
        if (lastTimeMs == 0L) lastTimeMs = now
        val deltaSeconds = (now - lastTimeMs) / 1000f
        lastTimeMs = now

        val currentScreen = mc.f_70816363
        // A null screen or a C_95462098 gives a target of 0, so the blur fades out; any other
        // screen fades it in.
        val shouldBlur = currentScreen != null && currentScreen !is C_95462098
        val target = if (shouldBlur) 1f else 0f

        // Update fade progress (linear)
        fadeProgress =
            when {
                // Linear step clamped at the target: with FADE_SPEED 3 a full fade takes about
                // 0.33 s, and a 16 ms frame moves progress by 0.048.
                fadeProgress < target -> min(fadeProgress + deltaSeconds * FADE_SPEED, target)
                fadeProgress > target -> max(fadeProgress - deltaSeconds * FADE_SPEED, target)
                else -> fadeProgress
            }

        // No blur needed yet - skip processing
        if (fadeProgress <= 0.001f) return

        val windowWidth = mc.m_17688331().f_18064323
        val windowHeight = mc.m_17688331().f_76989541
        // The images match the window size and are rebuilt only when it changes.
        val targets = ensureBlurTargets(windowWidth, windowHeight)

        // Copy the main color buffer to blur capture target.
        if (!ImageUtil.copyMainColorTo(targets.capture)) return

        // capture is read only by the first pass; after that ping and pong take turns as source
        // and destination.
        var source = targets.capture
        var dest = targets.ping
        var destTarget = targets.pingFramebuffer

        // Alternating horizontal/vertical passes; the count is always even.
        val blurPasses = max(1, (BLUR_ITERATIONS * fadeProgress).roundToInt()) * 2

        // The pass count is fadeProgress times BLUR_ITERATIONS, rounded, at least one, then
        // doubled: progress 0.1 gives max(1, 0)·2 = 2 passes, 0.5 gives round(1.5) = 2, so 4, and
        // 1.0 gives 6.
        for (i in 0 until blurPasses) {
            // Even indices blur along X and odd indices along Y, so each pair covers both axes.
            val horizontal = (i and 1) == 0
            doBlurPass(source, destTarget, horizontal)

            // Swap source and destination for the next pass
            source = dest
            // After an even number of passes the last write lands in pong, which is what source
            // holds when the loop ends.
            if (dest === targets.ping) {
                dest = targets.pong
                destTarget = targets.pongFramebuffer
            } else {
                dest = targets.ping
                destTarget = targets.pingFramebuffer
            }
        }

        // Composite the blurred result back to the screen
        compositeBlur(source)
    }

    /**
     * Runs a single blur pass (horizontal or vertical).
     *
     * @param source The source buffer to read from
     * @param target The destination buffer to write to
     * @param horizontal true to sample along X, false to sample along Y
     */
    private fun doBlurPass(
        source: GraphiteImage,
        target: OffscreenFramebuffer,
        horizontal: Boolean,
    ) {
        // Saves every piece of state this pass changes or that the finally block restores, so the
        // caller's state survives even if drawing throws.
        val wasCullEnabled = RenderState.cull
        val wasDepthTestEnabled = RenderState.depthTest
        val wasBlendEnabled = PipelineState.blendInfo.enabled
        val oldSrcRgbFactor = PipelineState.blendInfo.srcRgbFactor
        val oldDstRgbFactor = PipelineState.blendInfo.dstRgbFactor
        val oldSrcAlphaFactor = PipelineState.blendInfo.srcAlphaFactor
        val oldDstAlphaFactor = PipelineState.blendInfo.dstAlphaFactor
        val oldBlendOp = PipelineState.blendInfo.blendOp
        val oldShaderColor = RenderState.shaderColor.buffer
        // The shader color buffer holds four floats, read at byte offsets 0, 4, 8 and 12.
        val oldShaderR = oldShaderColor.getFloat(0)
        val oldShaderG = oldShaderColor.getFloat(4)
        val oldShaderB = oldShaderColor.getFloat(8)
        val oldShaderA = oldShaderColor.getFloat(12)
        val oldOverlayColor = RenderState.overlayColor.buffer
        val oldOverlayR = oldOverlayColor.getFloat(0)
        val oldOverlayG = oldOverlayColor.getFloat(4)
        val oldOverlayB = oldOverlayColor.getFloat(8)
        val oldOverlayA = oldOverlayColor.getFloat(12)
        // Blending is off, so each pass overwrites its target rather than mixing with what is
        // already there.
        RenderState.disableCull()
        RenderState.disableDepthTest()
        RenderState.disableBlend()
        // GL_TRIANGLES
        RenderState.setTopologyFromGl(4)
        val previousTexture = Textures.getBoundTexture(0)

        try {
            // The source is switched to its read-only layout before it is bound and sampled.
            source.readOnlyLayout()
            gg.quavitia.graphite.render.Renderer
                .beginRendering(target)
            gg.quavitia.graphite.render.Renderer
                .setViewport(0, 0, target.width, target.height)
            gg.quavitia.graphite.render.Renderer
                .setScissor(0, 0, target.width, target.height)
            // Shader color is reused for parameters: xy carry the source size, and zw carry the
            // blur step, BLUR_RADIUS on the pass axis and 0 on the other.
            RenderState.setShaderColor(
                source.width.toFloat(),
                source.height.toFloat(),
                if (horizontal) BLUR_RADIUS else 0f,
                if (horizontal) 0f else BLUR_RADIUS,
            )
            // Overlay alpha carries fadeProgress to the menu_blur shader, while RGB keep their
            // previous values.
            RenderState.setOverlayColor(oldOverlayR, oldOverlayG, oldOverlayB, fadeProgress)
            Textures.bindTexture(0, source)

            gg.quavitia.graphite.GraphiteDraw
                .drawFullscreenTriangle("menu_blur")
        } finally {
            // Blend settings are written back directly on PipelineState.blendInfo rather than
            // through RenderState calls.
            Textures.bindTexture(0, previousTexture)
            RenderState.setShaderColor(oldShaderR, oldShaderG, oldShaderB, oldShaderA)
            RenderState.setOverlayColor(oldOverlayR, oldOverlayG, oldOverlayB, oldOverlayA)
            PipelineState.blendInfo.enabled = wasBlendEnabled
            PipelineState.blendInfo.srcRgbFactor = oldSrcRgbFactor
            PipelineState.blendInfo.dstRgbFactor = oldDstRgbFactor
            PipelineState.blendInfo.srcAlphaFactor = oldSrcAlphaFactor
            PipelineState.blendInfo.dstAlphaFactor = oldDstAlphaFactor
            PipelineState.blendInfo.blendOp = oldBlendOp
            if (wasCullEnabled) RenderState.enableCull() else RenderState.disableCull()
            if (wasDepthTestEnabled) RenderState.enableDepthTest() else RenderState.disableDepthTest()
        }
    }

    /**
     * Composites the blurred buffer back to the main framebuffer with alpha blending.
     */
    private fun compositeBlur(source: GraphiteImage) {
        val wasCullEnabled = RenderState.cull
        val wasDepthTestEnabled = RenderState.depthTest
        val wasBlendEnabled = PipelineState.blendInfo.enabled
        val oldSrcRgbFactor = PipelineState.blendInfo.srcRgbFactor
        val oldDstRgbFactor = PipelineState.blendInfo.dstRgbFactor
        val oldSrcAlphaFactor = PipelineState.blendInfo.srcAlphaFactor
        val oldDstAlphaFactor = PipelineState.blendInfo.dstAlphaFactor
        val oldBlendOp = PipelineState.blendInfo.blendOp
        RenderState.disableCull()
        RenderState.disableDepthTest()
        RenderState.enableBlend()
        // Over compositing: color = src·srcA + dst·(1−srcA) and alpha = srcA + dstA·(1−srcA), so
        // the blurred image's alpha decides how much of the frame it covers.
        RenderState.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA)
        // GL_TRIANGLES
        RenderState.setTopologyFromGl(4)
        val previousTexture = Textures.getBoundTexture(0)

        try {
            source.readOnlyLayout()
            // Draws onto the main target, not the ping or pong framebuffer.
            gg.quavitia.graphite.render.Renderer
                .bindMainTarget()
            Textures.bindTexture(0, source)

            // Flipped blit onto the main target.
            gg.quavitia.graphite.GraphiteDraw
                .drawFullscreenTriangle("blit_flipped")
        } finally {
            Textures.bindTexture(0, previousTexture)
            PipelineState.blendInfo.enabled = wasBlendEnabled
            PipelineState.blendInfo.srcRgbFactor = oldSrcRgbFactor
            PipelineState.blendInfo.dstRgbFactor = oldDstRgbFactor
            PipelineState.blendInfo.srcAlphaFactor = oldSrcAlphaFactor
            PipelineState.blendInfo.dstAlphaFactor = oldDstAlphaFactor
            PipelineState.blendInfo.blendOp = oldBlendOp
            if (wasCullEnabled) RenderState.enableCull() else RenderState.disableCull()
            if (wasDepthTestEnabled) RenderState.enableDepthTest() else RenderState.disableDepthTest()
        }
    }

    /**
     * Reuse existing blur targets when possible. Rebuild only on window-size change.
     */
    private fun ensureBlurTargets(
        width: Int,
        height: Int,
    ): BlurTargets {
        val existing = blurTargets
        // Only the capture size is compared; all three images are created at the same size.
        if (existing != null && existing.matches(width, height)) return existing
        // The old images are freed before the new set is allocated.
        existing?.free()
        return BlurTargets(
            capture = createBlurImage("menu_blur_capture", width, height, colorAttachment = false),
            ping = createBlurImage("menu_blur_ping", width, height, colorAttachment = true),
            pong = createBlurImage("menu_blur_pong", width, height, colorAttachment = true),
        ).also { blurTargets = it }
    }

    private fun createBlurImage(
        name: String,
        width: Int,
        height: Int,
        colorAttachment: Boolean,
    ): GraphiteImage {
        // Every blur image uses linear filtering and clamped addressing.
        val builder =
            GraphiteImage
                .Builder(width, height)
                .setName(name)
                .setLinearFiltering(true)
                .setClamp(true)
        if (colorAttachment) builder.addUsage(VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
        return builder.createVulkanImage()
    }

    /**
     * Reset fade state.
     */
    fun resetFade() {
        // The next renderIfNeeded starts from no blur, and a zero lastTimeMs makes its first delta
        // zero.
        fadeProgress = 0f
        lastTimeMs = 0L
    }

    /**
     * Owns the three images plus one framebuffer each for ping and pong; capture has none because
     * it is never rendered to.
     */
    private class BlurTargets(
        val capture: GraphiteImage,
        val ping: GraphiteImage,
        val pong: GraphiteImage,
    ) {
        val pingFramebuffer: OffscreenFramebuffer = OffscreenFramebuffer(ping, null)
        val pongFramebuffer: OffscreenFramebuffer = OffscreenFramebuffer(pong, null)

        fun matches(
            width: Int,
            height: Int,
        ): Boolean = capture.width == width && capture.height == height

        fun free() {
            capture.free()
            ping.free()
            pong.free()
        }
    }
}
