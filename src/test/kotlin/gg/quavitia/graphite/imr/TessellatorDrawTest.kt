/*
 * Tests that vertices fed through the game's tessellator buffer reach the window with the right
 * colour, place, blending and coverage. gui() draws through Quads.screen in window pixels inside
 * Window.capture. shape() fills the buffer with one colour and alpha for every point and then
 * calls m_70070273 on the tessellator. Each picture is judged only by counts and spot checks on
 * pixels.
 */
package gg.quavitia.graphite.imr

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.GL11

@ExtendWith(InGame::class)
class TessellatorDrawTest {
    @Test
    fun aQuadLandsInItsColourAndPlaceBlendsWithTheClearColourAndUntexturedSamplesWhite() {
        val pixels = gui {
            // The red quad spans x 100..300 and y 50..150, 200 x 100 pixels.
            shape(GL11.GL_QUADS, 0xFF0000, 255, 100.0 to 50.0, 100.0 to 150.0, 300.0 to 150.0, 300.0 to 50.0)
            C_37925375.m_94088189()
            C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            // Alpha 128 over the black clear gives 128 / 255 of white, 0x80 in each channel, which
            // is the grey counted below.
            shape(GL11.GL_QUADS, 0xFFFFFF, 128, 400.0 to 50.0, 400.0 to 150.0, 500.0 to 150.0, 500.0 to 50.0)
            C_37925375.m_72824863()
            C_37925375.m_52015173()
            // This quad uses the position-texture-colour format between m_52015173 and m_33736929;
            // it must come out pure green, so the sampled texel multiplies the colour by white.
            shape(GL11.GL_QUADS, 0x00FF00, 255, 600.0 to 50.0, 600.0 to 150.0, 700.0 to 150.0, 700.0 to 50.0, format = C_90362304.f_70949019)
            C_37925375.m_33736929()
        }
        assertEquals(0xFF0000, pixels.rgb(100, 50))
        // (100, 50) and (299, 149) are the first and last pixels inside the quad; (99, 100) is
        // just left of it and stays at the black clear.
        assertEquals(0xFF0000, pixels.rgb(299, 149))
        assertEquals(0, pixels.rgb(99, 100))
        assertEquals(200 * 100, pixels.count(0xFF0000))
        assertEquals(100 * 100, pixels.count(0x808080))
        assertEquals(100 * 100, pixels.count(0x00FF00))
    }

    @Test
    fun quadsAndAFanCoverTheAreaOfTheirTriangles() {
        val hexagon = listOf(50.0 to 0.0, 90.0 to 20.0, 100.0 to 60.0, 60.0 to 100.0, 10.0 to 80.0, 0.0 to 30.0)
        // A six-point fan splits into four triangles, each made of point 0 and the next two
        // points.
        val fanAsTriangles = (1 until hexagon.size - 1).flatMap { listOf(hexagon[0], hexagon[it], hexagon[it + 1]) }
        val twoQuads = listOf(0.0 to 0.0, 0.0 to 40.0, 70.0 to 60.0, 90.0 to 10.0, 0.0 to 60.0, 0.0 to 100.0, 30.0 to 100.0, 80.0 to 70.0)
        // Each quad splits into the triangles 0, 1, 2 and 2, 3, 0, the same corners shape() gets
        // as four quad points.
        val quadsAsTriangles = twoQuads.chunked(4).flatMap { listOf(it[0], it[1], it[2], it[2], it[3], it[0]) }
        val pixels = gui {
            // Each shape is about 100 wide and placed 200 apart in x, so the columns never overlap
            // and each colour's count measures one shape alone.
            shape(GL11.GL_TRIANGLE_FAN, 0xFF0000, 255, *hexagon.moved(100).toTypedArray())
            shape(GL11.GL_TRIANGLES, 0x00FF00, 255, *fanAsTriangles.moved(300).toTypedArray())
            // The two quads are drawn in separate calls, one quad per call.
            shape(GL11.GL_QUADS, 0x0000FF, 255, *twoQuads.moved(500).take(4).toTypedArray())
            shape(GL11.GL_QUADS, 0x0000FF, 255, *twoQuads.moved(500).drop(4).toTypedArray())
            shape(GL11.GL_TRIANGLES, 0xFFFF00, 255, *quadsAsTriangles.moved(700).toTypedArray())
        }
        assertTrue(pixels.count(0xFF0000) > 5000)
        // Equal counts show that the fan covers exactly the pixels of its triangles; the same
        // check follows for the quads.
        assertEquals(pixels.count(0x00FF00), pixels.count(0xFF0000))
        assertTrue(pixels.count(0x0000FF) > 5000)
        assertEquals(pixels.count(0xFFFF00), pixels.count(0x0000FF))
    }

    @Test
    fun aDrawOutsideARecordingFrameDrawsNothing() {
        Game.minecraft
        // An empty capture first, so the shape below is submitted after a frame has ended.
        gui { }
        shape(GL11.GL_QUADS, 0xFF0000, 255, 0.0 to 0.0, 0.0 to 100.0, 100.0 to 100.0, 100.0 to 0.0)
        // A fresh capture shows no red, so the vertices from outside the frame are not drawn later
        // either.
        assertEquals(0, gui { }.count(0xFF0000))
    }

    /** Draws as the game's GUI does: an orthographic projection in window pixels, depth test off. */
    private fun gui(draw: () -> Unit) = Window.capture {
        Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight(), draw)
    }

    /**
     * Shifts each point right by x and down by 100.
     */
    private fun List<Pair<Double, Double>>.moved(x: Int) = map { (it.first + x) to (it.second + 100) }

    /** With [format] position-texture-colour, every vertex samples texel (0, 0). */
    private fun shape(mode: Int, rgb: Int, alpha: Int, vararg points: Pair<Double, Double>, format: C_26773790 = C_90362304.f_58409821) {
        val tessellator = C_96603444.m_23865043()
        val buffer = tessellator.m_74061400()
        // Each point below gets a position, then texture coordinates (0, 0) only for f_70949019,
        // then its colour split into bytes; 0xFF0000 gives 255, 0, 0 with the given alpha.
        buffer.m_90389466(mode, format)
        for ((x, y) in points) {
            buffer.m_07150154(x, y, 0.0)
            if (format === C_90362304.f_70949019) buffer.m_37170459(0.0, 0.0)
            buffer.m_78017585(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF, alpha).m_27858740()
        }
        // Called once, after every point has been added.
        tessellator.m_70070273()
    }
}
