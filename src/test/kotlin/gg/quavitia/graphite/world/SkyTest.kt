package gg.quavitia.graphite.world

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_37925375
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.GL11

/**
 * One pass of the game loop in [world] (the game's world pass draws its sky and entities, looking
 * straight up), read back by [capture]; the game leaves the world after, and the projection, depth,
 * alpha and blend state it changed are put back.
 */
fun captureWorld(world: C_34399650, capture: () -> Window.Pixels = { Window.capture() }): Window.Pixels {
    Game.minecraft.loadWorld(world)
    val depth = RenderState.depthTest
    val alpha = RenderSystem.isAlphaTestEnabled
    val blend = PipelineState.blendInfo.run { intArrayOf(srcRgbFactor, dstRgbFactor, srcAlphaFactor, dstAlphaFactor) }
    C_37925375.m_76931806(GL11.GL_PROJECTION)
    C_37925375.m_55305366()
    C_37925375.m_76931806(GL11.GL_MODELVIEW)
    try {
        return capture()
    } finally {
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_23590488()
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        Game.minecraft.loadWorld(null)
        if (!depth) C_37925375.m_21251773()
        if (!alpha) C_37925375.m_34926523()
        PipelineState.blendInfo.apply {
            srcRgbFactor = blend[0]; dstRgbFactor = blend[1]; srcAlphaFactor = blend[2]; dstAlphaFactor = blend[3]
        }
    }
}

@ExtendWith(InGame::class)
class SkyTest {
    /** The pixel at view (x, y): 320 x 180 units, centre 0, y up. */
    private fun Window.Pixels.at(x: Int, y: Int) = rgb((x + 160) * width / 320, (90 - y) * height / 180)

    /** Pixels bright in all three channels, away from the sun or moon in the middle. */
    private fun Window.Pixels.stars() = (0 until width * height).count {
        val (x, y) = it % width to it / width
        val rgb = rgb(x, y)
        (x < width / 3 || x > width * 2 / 3) && (rgb shr 16 and 0xFF) > 150 && (rgb shr 8 and 0xFF) > 150 && (rgb and 0xFF) > 150
    }

    @Test
    fun noonAndNightDifferAsTheSkyColourAndStarsDo() {
        Game.minecraft
        val noon = captureWorld(C_34399650())
        val night = captureWorld(C_34399650().apply { celestialAngle = 0.5f })

        val day = noon.at(-100, 60)
        assertTrue((day and 0xFF) > (day shr 16 and 0xFF) + 40, "a blue sky at noon: %06x".format(day))
        assertEquals(0, noon.stars())
        assertTrue(night.stars() > 50, "stars at night: ${night.stars()}")
        val dark = (0 until 40).map { night.at(-150 + it * 3, 60) }.groupingBy { it }.eachCount().maxBy { it.value }.key
        assertTrue((dark shr 16 and 0xFF) < 30 && (dark and 0xFF) < 30, "a dark sky at night: %06x".format(dark))
    }

    @Test
    fun theSunsetFanShowsItsOwnColourOverTheSky() {
        Game.minecraft
        val dusk = captureWorld(C_34399650().apply {
            celestialAngle = 0.25f
            f_00524883.sunsetColors = floatArrayOf(0.85f, 0.37f, 0.2f, 1f)
        })

        // The fan's centre, at the horizon on the left: the reddest pixel of the middle row.
        val centre = (0 until dusk.width / 2).map { dusk.rgb(it, dusk.height / 2) }.maxBy { it shr 16 }
        assertTrue(centre shr 16 > 200 && centre shr 8 and 0xFF in 80..110, "the sunset's colour: %06x".format(centre))
    }

    @Test
    fun theEndSkyDrawsItsTexturedBox() {
        Game.minecraft
        val end = captureWorld(C_34399650().apply { f_00524883.dimension = 1 })

        val box = end.at(0, 0)
        assertTrue((box shr 16 and 0xFF) in 20..140 && box shr 16 and 0xFF == box and 0xFF, "a grey box: %06x".format(box))
        assertEquals(box, end.at(90, 80))
        assertNotEquals(box, end.at(-140, 0), "beside the box")
    }
}
