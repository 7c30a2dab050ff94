package gg.quavitia.graphite

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.MenuBlur
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import gg.quavitia.graphite.world.captureWorld
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_88095733
import net.minecraft.unmapped.C_95462098
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import java.nio.ByteBuffer

@ExtendWith(InGame::class)
class TitleScreenTest {
    private var frame: GraphiteImage? = null

    /** Copies the frame drawn so far, as the screens below do once they are drawn. */
    private fun copyFrame() {
        frame?.close()
        frame = GraphiteImage.Builder(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight())
            .setFormat(GraphiteInterop.swapchainColorFormat()).createVulkanImage()
            .also { check(ImageUtil.copyMainColorTo(it)) }
    }

    /** The game shows [screen] for [frames] passes of its loop and at least [millis] ms; the last frame. */
    private fun show(screen: C_85740840, frames: Int = 1, millis: Long = 0): Window.Pixels {
        Game.minecraft.m_52715402(screen)
        try {
            val end = System.currentTimeMillis() + millis
            Game.frames(frames)
            while (System.currentTimeMillis() < end) Game.frames(1)
        } finally {
            Game.minecraft.m_52715402(null)
        }
        val copy = checkNotNull(frame)
        frame = null
        FrameManager.frameTimeline.waitFor(FrameManager.lastSubmittedFrameTimelineValue(), Long.MAX_VALUE)
        val data = ByteBuffer.allocateDirect(copy.width * copy.height * 4)
        ImageUtil.downloadTexture(copy, MemoryUtil.memAddress(data))
        copy.close()
        return Window.Pixels(copy.width, copy.height, data, copy.format == VK_FORMAT_B8G8R8A8_UNORM)
    }

    private fun titleScreen() = object : C_95462098() {
        override fun m_93956703(mouseX: Int, mouseY: Int, partialTicks: Float) {
            super.m_93956703(mouseX, mouseY, partialTicks)
            copyFrame()
        }
    }

    /** Fills the six panorama faces, through the game's texture calls, with 16x16 [argb] pixels. */
    private fun paintPanorama(argb: IntArray) {
        for (face in 0 until 6) {
            Game.minecraft.m_65924382().m_69671809(C_22168528("textures/gui/title/bg/panorama_$face.png"))
            C_88095733.uploadTexture(GLTextureBridge.getBoundTextureId(GLTextureBridge.activeTexture), argb, 16, 16, false, false)
        }
    }

    @Test
    fun theMainMenuDrawsThePanoramaAndFreesItsBackgroundTexture() {
        Game.minecraft
        // Texture ids count up, so the title screen's background texture takes the next one.
        val backgroundTexture = GLTextureBridge.genTextureId() + 1
        val titleScreen = titleScreen()

        val pixels = show(titleScreen)

        assertNotNull(GLTextureBridge.getTexture(backgroundTexture - 1))
        assertNull(GLTextureBridge.getTexture(backgroundTexture))
        // The shipped panorama faces are blank white, over the whole window.
        assertEquals(pixels.width * pixels.height, pixels.count(0xFFFFFF))
    }

    @Test
    fun thePanoramaOverAWorldShowsItsFacesInTheirOwnColours() {
        Game.minecraft
        paintPanorama(IntArray(256) { 0xFF336699.toInt() })
        try {
            // The world's sky is drawn first, with an additive blend for the sun and moon.
            val pixels = captureWorld(C_34399650()) { show(titleScreen()) }
            assertEquals(pixels.width * pixels.height, pixels.count(0x336699))
        } finally {
            paintPanorama(IntArray(256) { -1 })
        }
    }

    @Test
    fun aMenuOverThePanoramaBlursIt() {
        Game.minecraft
        val menu = object : C_85740840() {
            override fun m_93956703(mouseX: Int, mouseY: Int, partialTicks: Float) {
                this.m_35226578(0)
                copyFrame()
            }
        }
        fun greys(pixels: Window.Pixels) =
            (0 until pixels.width * pixels.height).count { pixels.rgb(it % pixels.width, it / pixels.width) shr 16 in 0x30..0xD0 }
        paintPanorama(IntArray(256) { if (it % 16 < 8) 0xFF000000.toInt() else -1 })
        try {
            // Black and white halves, sharp on the title screen, which is not blurred.
            assertEquals(0, greys(show(titleScreen())))
            // Once the blur has faded in (a third of a second), the edges behind the menu are soft.
            val blurred = greys(show(menu, frames = 3, millis = 500))
            assertTrue(blurred > 1000, "$blurred grey pixels")
        } finally {
            paintPanorama(IntArray(256) { -1 })
            MenuBlur.resetFade()
        }
    }
}
