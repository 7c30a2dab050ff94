/*
 * Tests of the game loop's frames as they are submitted and shown. They check that each
 * Game.frames pass advances FrameManager's timeline by one and clears to the game's colour, and
 * that an inverted viewport flips the picture. They also check that a read-back in the middle of a
 * frame sees what was recorded before it, and that resizing or changing vsync rebuilds the
 * swapchain only at the next frame. Pixels come from Window.capture, and every test resets any
 * window, colour or vsync setting it changes.
 */
package gg.quavitia.graphite.frame

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.Renderer
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_37925375
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.Display
import org.lwjgl.sdl.SDLVideo.SDL_SetWindowSize
import org.lwjgl.sdl.SDLVideo.SDL_SyncWindow
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer

@ExtendWith(InGame::class)
class FrameLoopTest {
    @Test
    fun eachPassOfTheGameLoopPresentsAFrameClearedWithTheGamesColour() {
        Game.minecraft
        val before = FrameManager.lastSubmittedFrameTimelineValue()
        Game.frames(3)
        // Three passes give exactly three submissions, so each pass presents one frame.
        assertEquals(before + 3, FrameManager.lastSubmittedFrameTimelineValue())
        assertEquals(RenderState.maxSupportedTextureSize(), Minecraft.m_48314345())

        // 0.2, 0.4 and 0.6 of 255 give 51, 102 and 153, which is 0x33, 0x66 and 0x99, the colour
        // counted below.
        C_37925375.m_50954362(0.2f, 0.4f, 0.6f, 1f)
        try {
            val pixels = Window.capture()
            assertEquals(pixels.width * pixels.height, pixels.count(0x336699))
        } finally {
            // The clear colour is shared, so it goes back to zeros even when the assertion fails.
            C_37925375.m_50954362(0f, 0f, 0f, 0f)
        }
    }

    @Test
    fun anInvertedViewportShowsTheScreenUpsideDown() {
        Game.minecraft
        val (width, height) = GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight()
        val pixels = Window.capture {
            Quads.screen(width, height) {
                // The fill covers the top quarter, rows 0 to height / 4; under the inverted
                // viewport it appears at the bottom. resetViewport runs before the screen block
                // ends so later draws are not flipped.
                Renderer.setInvertedViewport(0, 0, width, height)
                Quads.filled(0, 0, width, height / 4, 0xFF0000)
                Renderer.resetViewport()
            }
        }
        // height / 8 lies in the undrawn top quarter and height * 7 / 8 in the flipped red one.
        assertEquals(0x000000, pixels.rgb(width / 2, height / 8))
        assertEquals(0xFF0000, pixels.rgb(width / 2, height * 7 / 8))
    }

    @Test
    fun aReadBackInsideAFrameGetsWhatTheFrameRecordedBeforeItAndTheFrameGoesOn() {
        Game.minecraft
        val texture = GraphiteImage.Builder(2, 2).createVulkanImage()
        // The 16 bytes are 1, 17, 33 and so on up to 241, so each byte of the 2x2 four-byte image
        // is distinct.
        val written = ByteBuffer.allocateDirect(16).apply { repeat(16) { put(it, (it * 16 + 1).toByte()) } }
        val read = ByteBuffer.allocateDirect(16)
        val pixels = Window.capture {
            // The upload and the download both run inside the capture's draw, during the frame
            // being recorded.
            texture.uploadSubTextureImmediate(0, 0, 2, 2, 0, 0, 0, 0, 0, written)
            ImageUtil.downloadTexture(texture, MemoryUtil.memAddress(read))
        }
        texture.close()
        assertEquals(written, read)
        // The window still comes out fully cleared to black, so the read-back did not end or spoil
        // the frame.
        assertEquals(pixels.width * pixels.height, pixels.count(0))
    }

    @Test
    fun aResizeOrAVsyncChangeRebuildsTheSwapchainAtTheNextFrame() {
        Game.minecraft
        SDL_SetWindowSize(Display.getHandle(), 640, 360)
        // SDL_SyncWindow waits for the resize to apply; the frame that follows rebuilds the
        // swapchain at 640 x 360.
        SDL_SyncWindow(Display.getHandle())
        try {
            Game.frames(1)
            val pixels = Window.capture()
            assertEquals(640 to 360, pixels.width to pixels.height)
            assertEquals(640 * 360, pixels.count(0))
        } finally {
            SDL_SetWindowSize(Display.getHandle(), 854, 480)
            SDL_SyncWindow(Display.getHandle())
            // Two frames are run after restoring 854 x 480 before the size is checked.
            Game.frames(2)
        }
        assertEquals(854 to 480, GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight())

        val vsynced = GraphiteVK.swapchain
        GraphiteInterop.setVsync(true)
        Game.frames(1)
        // Setting vsync on and running a frame keeps the same swapchain object.
        assertSame(vsynced, GraphiteVK.swapchain)
        try {
            GraphiteInterop.setVsync(false)
            // Turning vsync off keeps the old swapchain until a frame runs; after that frame a new
            // one replaces it.
            assertSame(vsynced, GraphiteVK.swapchain)
            Game.frames(1)
            assertNotSame(vsynced, GraphiteVK.swapchain)
        } finally {
            GraphiteInterop.setVsync(true)
            Game.frames(1)
        }
    }
}
