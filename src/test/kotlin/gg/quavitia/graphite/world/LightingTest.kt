/*
 * Checks the C_14999373 lighting calls and entity brightness lookups against the holders in
 * RenderState and stub worlds. The direction test reads light vectors straight from the uniform
 * buffers, both with and without a modelview rotation. The brightness tests subclass C_34399650 so
 * getCombinedLight counts or shapes its answers. They then check caching per block and per frame,
 * and that a drawn model gets darker on a dark block.
 */
package gg.quavitia.graphite.world

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_14999373
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_67186370
import net.minecraft.unmapped.C_88095733
import net.minecraft.unmapped.C_94760802
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.GL11

@ExtendWith(InGame::class)
class LightingTest {
    private fun light(index: Int): Vector3f {
        // Three floats at byte offsets 0, 4 and 8 of the chosen direction buffer.
        val buffer = (if (index == 0) RenderState.lightDirection0 else RenderState.lightDirection1).buffer
        return Vector3f(buffer.getFloat(0), buffer.getFloat(4), buffer.getFloat(8))
    }

    @Test
    fun worldAndGuiLightingWriteDifferentEyeSpaceDirectionsAndOffClearsTheFlag() {
        Game.minecraft
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_55305366()
        try {
            C_37925375.m_89802155()
            C_14999373.m_00064778()
            assertTrue(RenderState.lightingEnabled)
            val world = light(0)
            // Compared with a 1e-5 tolerance, because normalizing leaves rounding.
            assertTrue(world.equals(Vector3f(0.2f, 1f, -0.7f).normalize(), 1e-5f), "$world")

            C_37925375.m_51248307(90f, 0f, 1f, 0f)
            C_14999373.m_00064778()
            // With the modelview turned 90 degrees about y, the written direction is the world one
            // turned the same way, so the call applies the current modelview.
            assertTrue(light(0).equals(Vector3f(world).rotateY(Math.toRadians(90.0).toFloat()), 1e-5f), "through the modelview")

            C_37925375.m_89802155()
            C_14999373.m_28358909()
            val gui = light(0)
            // The second lighting call writes a direction far from the world one that points
            // downward.
            assertTrue(gui.distance(world) > 0.5f && gui.y < 0f, "$gui")
            assertTrue(light(1).distance(Vector3f(-0.2f, 1f, 0.7f).normalize()) > 0.5f)

            C_14999373.m_94129982()
            assertFalse(RenderState.lightingEnabled)
        } finally {
            // Pops the push made before the try, even when an assert failed.
            C_37925375.m_23590488()
        }
    }

    @Test
    fun anEntitysBrightnessComesFromTheCacheOncePerBlockAndFrame() {
        Game.minecraft
        val queries = mutableListOf<List<Int>>()
        val world = object : C_34399650() {
            override fun getCombinedLight(x: Int, y: Int, z: Int): Int {
                queries += listOf(x, y, z)
                // Each answer is 0xA000B0 plus the number of queries so far, so the value shows
                // which query produced it.
                return 0xA000B0 + queries.size
            }
        }
        fun entity(x: Double, y: Double, z: Double) = object : C_42232651() {
            override fun m_75246573() = 1.62f
        }.apply { f_94306729 = world; f_78826675 = x; f_31030949 = y; f_97691941 = z }

        // The eyes sit at 64.2 + 1.62 = 65.82, so the block is (1, 65, -1), with x 1.5 flooring to
        // 1 and z -0.5 to -1.
        assertEquals(0xA000B1, entity(1.5, 64.2, -0.5).m_81920515(1f))
        assertEquals(listOf(listOf(1, 65, -1)), queries, "the block at the eyes")
        // Eyes at (1.9, 65.92, -0.1) fall in the same block, so the second entity gets the first
        // answer with no new query.
        assertEquals(0xA000B1, entity(1.9, 64.3, -0.1).m_81920515(1f), "same block: the cached value")
        assertEquals(1, queries.size)

        Game.frames(1)
        // 0xA000B2 marks the second query overall, made after one frame.
        assertEquals(0xA000B2, entity(1.5, 64.2, -0.5).m_81920515(1f), "a new frame asks the world again")
    }

    @Test
    fun anEntityModelAtADarkBlockDrawsDarkerThanTheSameModelAtABrightOne() {
        Game.minecraft
        val world = object : C_34399650() {
            // Blocks left of x 0 report 0; the rest report 15 shifted up by 20.
            override fun getCombinedLight(x: Int, y: Int, z: Int) = if (x < 0) 0 else 15 shl 20
        }
        val texture = C_88095733.m_92095050()
        C_88095733.m_61203225(texture, 0, 64, 32)
        // An all-white 64 x 32 texture, since -1 has every ARGB bit set.
        C_88095733.uploadTexture(texture, IntArray(64 * 32) { -1 }, 64, 32, false, false)
        val renderGlobal = Game.minecraft.renderGlobal
        // A white box 40 above the eyes, left for the entity at x -1 (dark), right for x 1 (bright).
        for (x in listOf(-1, 1)) {
            val part = C_94760802().apply { f_84162593 = 40f }
            part.f_14203554.add(C_67186370(part, 0, 0, x * 16f - 8f, -8f, -8f, 16, 16, 16, 0f, false))
            renderGlobal.entityModels[part] = texture
            // Each box is paired with its own entity, so the two boxes differ only in the light at
            // x -1 and x 1.
            renderGlobal.modelEntities[part] = object : C_42232651() {}.apply { f_94306729 = world; f_78826675 = x.toDouble() }
        }
        try {
            val pixels = captureWorld(world)
            // View x -16 and 16 become pixel columns over the 320-unit width, and only the blue
            // channel is compared, which the white texture keeps.
            val (dark, bright) = listOf(-16, 16).map { pixels.rgb((it + 160) * pixels.width / 320, pixels.height / 2) and 0xFF }
            // The bright box must exceed 80 and the dark one stay below a quarter of it.
            assertTrue(bright > 80 && dark < bright / 4, "dark $dark, bright $bright")
        } finally {
            renderGlobal.entityModels.clear()
            renderGlobal.modelEntities.clear()
            C_88095733.m_63913887(texture)
        }
    }
}
