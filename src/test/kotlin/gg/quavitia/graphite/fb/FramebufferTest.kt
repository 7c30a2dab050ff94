/*
 * Tests that C_06196994, built with a width, a height and a depth flag, works through the game's
 * own calls. They cover drawing into it and then onto the window, clearing it with its own colour,
 * resizing it, presenting it during start-up, and choosing its depth format. Window.capture
 * supplies the pixels, and GLTextureBridge maps the instance's texture id f_20238287 to the image
 * behind it. Each test ends by calling m_31065883 on the instance, inside finally where the test
 * changes shared render state.
 */
package gg.quavitia.graphite.fb

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.Renderer
import gg.quavitia.graphite.render.textures.GraphiteImage
import net.minecraft.unmapped.C_06196994
import net.prismclient.vulkan.api.types.enum_.Format
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.vulkan.VK10.VK_FORMAT_D16_UNORM
import java.nio.ByteBuffer

@ExtendWith(InGame::class)
class FramebufferTest {
    /**
     * Game.minecraft is read first, only for its effect, so the game exists before the constructor
     * runs.
     */
    private fun framebuffer(width: Int, height: Int, depth: Boolean): C_06196994 {
        Game.minecraft
        return C_06196994(width, height, depth)
    }

    @Test
    fun aFramebufferTheGameDrawsIntoShowsOnTheWindowWhenDrawnThere() {
        val framebuffer = framebuffer(64, 64, true)
        val (width, height) = GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight()
        val pixels = Window.capture {
            framebuffer.m_33031986(true)
            // In 64x64 screen units, the fill covers rows 0..31, which is the top half.
            Quads.screen(64, 64) { Quads.filled(0, 0, 64, 32, 0xFF0000) }
            framebuffer.m_15841644()
            // The viewport and depth test are saved just before the draw to the window and
            // compared after it, so that draw must leave both as it found them.
            val viewport = Renderer.getViewport()
            val depthTest = RenderState.depthTest
            framebuffer.m_40623387(width, height, true)
            assertArrayEquals(viewport, Renderer.getViewport())
            assertEquals(depthTest, RenderState.depthTest)
        }
        framebuffer.m_31065883()

        // Upright over the window; what was not drawn into stays cleared.
        assertEquals(0xFF0000, pixels.rgb(width / 2, height / 4))
        assertEquals(0x000000, pixels.rgb(width / 2, height * 3 / 4))
    }

    @Test
    fun clearingAFramebufferWithItsColourClearsOnlyIt() {
        val framebuffer = framebuffer(8, 8, false)
        // Blue goes to the window's clear, while green is given to the framebuffer's own colour
        // field, so the two clears can be told apart.
        RenderState.clearColor(0f, 0f, 1f, 1f)
        try {
            val pixels = Window.capture {
                framebuffer.f_74402786 = floatArrayOf(0f, 1f, 0f, 1f)
                framebuffer.m_28431709()
            }
            // The whole window stays blue, so clearing the framebuffer leaves the window
            // untouched.
            assertEquals(pixels.width * pixels.height, pixels.count(0x0000FF))

            // 8 * 8 * 4 = 256 bytes hold the base level, four bytes per texel; the check reads
            // only the first texel, which should be 0, 255, 0, 255.
            val texels = ByteBuffer.allocateDirect(8 * 8 * 4)
            check(GLTextureBridge.getTexture(framebuffer.f_20238287)!!.copyBaseLevelPixels(texels))
            assertEquals(listOf(0, 255, 0, 255), (0..3).map { texels[it].toInt() and 0xFF })
        } finally {
            // The clear colour is shared state, so it is reset to zeros for later tests.
            RenderState.clearColor(0f, 0f, 0f, 0f)
            framebuffer.m_31065883()
        }
    }

    @Test
    fun resizingAFramebufferRecreatesItsImagesAtTheNewSize() {
        val framebuffer = framebuffer(16, 16, true)
        // The old id is kept so the test can check afterwards that it no longer maps to a texture.
        val texture = framebuffer.f_20238287

        framebuffer.m_30370457(40, 24)
        // After the resize, f_20238287 holds an id whose image is 40 x 24.
        val image = GLTextureBridge.getTexture(framebuffer.f_20238287)!!.graphiteImage!!
        assertEquals(40 to 24, image.width to image.height)
        assertNull(GLTextureBridge.getTexture(texture))
        framebuffer.m_31065883()
    }

    @Test
    fun atStartUpDrawingAFramebufferToTheScreenPresentsAFrameOfItsOwn() {
        val framebuffer = framebuffer(16, 16, false)
        // The timeline value is read before the draw; exactly one more frame must be submitted, so
        // the value grows by 1.
        val frames = FrameManager.lastSubmittedFrameTimelineValue()
        Renderer.setStartupBlitActive(true)
        try {
            framebuffer.m_00265154(16, 16)
        } finally {
            // The start-up flag is cleared in finally so later tests run the normal frame path.
            Renderer.setStartupBlitActive(false)
            framebuffer.m_31065883()
        }
        assertEquals(frames + 1, FrameManager.lastSubmittedFrameTimelineValue())
    }

    @Test
    fun aSixteenBitDepthImageIsMadeInThatFormat() {
        Game.minecraft
        assertEquals(Format.D16_UNorm, GraphiteImage.formatFromVk(VK_FORMAT_D16_UNORM))
    }
}
