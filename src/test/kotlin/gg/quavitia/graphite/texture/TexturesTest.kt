/*
 * Creates textures through the game's C_88095733 calls and checks that the bridge and the renderer
 * see them. The checks cover pixel readback, a drawn checkerboard, a later switch to linear
 * sampling, and deletion. gameTexture hands each test an id that is allocated, sized and filled,
 * and every test deletes its id with m_63913887 at the end.
 */
package gg.quavitia.graphite.texture

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.render.textures.Textures
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_88095733
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import java.nio.ByteBuffer

@ExtendWith(InGame::class)
class TexturesTest {
    /** A texture the game allocates and fills through TextureUtil. */
    private fun gameTexture(pixels: IntArray, size: Int, blur: Boolean = false): Int {
        Game.minecraft
        val id = C_88095733.m_92095050()
        C_88095733.m_61203225(id, 0, size, size)
        C_88095733.uploadTexture(id, pixels, size, size, blur, false)
        return id
    }

    @Test
    fun aTextureUploadedThroughTheGameReadsBackWithItsPixels() {
        // Each channel steps by a different amount and stays below 0x100, so no channel carries
        // into the next; pixel 15 is 0xFFE1A569.
        val pixels = IntArray(16) { 0xFF000000.toInt() or it * 0x0F0B07 }
        val id = gameTexture(pixels, 4)

        val back = ByteBuffer.allocateDirect(pixels.size * 4)
        check(GLTextureBridge.getTexture(id)!!.copyBaseLevelPixels(back))
        val argb = IntArray(pixels.size) {
            // The readback is four bytes per pixel in red, green, blue, alpha order, repacked here
            // into the ARGB ints the upload took.
            val (r, g, b, a) = (0..3).map { c -> back[it * 4 + c].toInt() and 0xFF }
            a shl 24 or (r shl 16) or (g shl 8) or b
        }
        assertArrayEquals(pixels, argb)
        C_88095733.m_63913887(id)
    }

    @Test
    fun aTextureDrawnOnAQuadShowsItsCheckerboardOnTheWindow() {
        val (red, blue) = 0xFFFF0000.toInt() to 0xFF0000FF.toInt()
        val id = gameTexture(intArrayOf(red, blue, blue, red), 2)

        val pixels = Window.capture {
            Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight()) {
                C_37925375.m_20466433(id)
                Quads.textured(0, 0, 64, 64)
            }
        }
        // The 2 x 2 texture stretched over 64 x 64 gives each texel a 32 x 32 block, and the
        // probes sit at the block centres, row by row.
        assertEquals(listOf(0xFF0000, 0x0000FF, 0x0000FF, 0xFF0000),
            listOf(pixels.rgb(16, 16), pixels.rgb(48, 16), pixels.rgb(16, 48), pixels.rgb(48, 48)))
        C_88095733.m_63913887(id)
    }

    @Test
    fun aTextureSetToLinearAfterItsFirstDrawIsSampledLinearly() {
        val (red, blue) = 0xFFFF0000.toInt() to 0xFF0000FF.toInt()
        // Red in the left column, blue in the right, in both rows.
        val pixels = intArrayOf(red, blue, red, blue)
        val id = gameTexture(pixels, 2)
        // The window pixel between the red and the blue column.
        fun middle() = Window.capture {
            Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight()) {
                C_37925375.m_20466433(id)
                Quads.textured(0, 0, 64, 64)
            }
        }.rgb(32, 32)

        // Before the change, the pixel on the column boundary comes out wholly blue.
        assertEquals(0x0000FF, middle())
        // Uploading again with the blur flag true switches the already drawn texture to linear
        // sampling.
        C_88095733.uploadTexture(id, pixels, 2, 2, true, false)
        val blended = middle()
        // Red and blue must both land in 0x60 to 0xA0, close to an even mix; the hex value serves
        // as the failure message.
        assertTrue(blended shr 16 in 0x60..0xA0 && blended and 0xFF in 0x60..0xA0, "%06x".format(blended))
        C_88095733.m_63913887(id)
    }

    @Test
    fun aDeletedTextureIdNoLongerResolvesNorStaysBound() {
        val id = gameTexture(IntArray(4), 2)
        // After gameTexture, the new texture is the one bound on the active unit.
        assertSame(GLTextureBridge.getTexture(id)!!.graphiteImage, Textures.getBoundTexture(GLTextureBridge.activeTexture))

        C_88095733.m_63913887(id)
        assertNull(GLTextureBridge.getTexture(id))
        assertNull(Textures.getBoundTexture(GLTextureBridge.activeTexture))
    }
}
