/*
 * Tests, run inside a live game through InGame, that check how model parts rendered during the
 * world pass are handled. Each box is expected to become one record in EntityModelCollector and to
 * be drawn where the part's transform puts it. model() builds a two-box part with a 64x32 texture,
 * and redAt maps world-camera units to window pixels. recorded() wraps one render between
 * GraphiteEntityState.beginFrame and endFrame to read the collector's counts. Tests that add parts
 * to renderGlobal.entityModels clear that map and pass their textures to C_88095733.m_63913887 in
 * finally blocks, because the map lives on the game object shared by every test.
 */
package gg.quavitia.graphite.entity

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.world.captureWorld
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.render.entity.EntityModelCollector
import gg.quavitia.graphite.render.entity.GraphiteEntityState
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_42537896
import net.minecraft.unmapped.C_67186370
import net.minecraft.unmapped.C_88095733
import net.minecraft.unmapped.C_94760802
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.GL11

@ExtendWith(InGame::class)
class EntityInstancingTest {
    /** A model part of two 16-unit boxes side by side, 40 above the eyes, and its texture. */
    private fun model(pixels: IntArray = IntArray(64 * 32) { 0xFFFF0000.toInt() }): Pair<C_94760802, Int> {
        // Game.minecraft is read only for its effect; the value is dropped before any texture call
        // is made.
        Game.minecraft
        val texture = C_88095733.m_92095050()
        // 64 x 32 matches both the default pixel array, 64 * 32 = 2048 ints, and the size given to
        // the upload on the next line.
        C_88095733.m_61203225(texture, 0, 64, 32)
        C_88095733.uploadTexture(texture, pixels, 64, 32, false, false)
        val part = C_94760802()
        // At render scale 2 in the transform test, this 40 becomes the 80-unit upward translation
        // of the expected matrix.
        part.f_84162593 = 40f
        // The two boxes span x -24..-8 and 8..24, so their centres sit at -16 and 16 with an empty
        // gap from -8 to 8; the red checks probe exactly those points.
        part.f_14203554.add(C_67186370(part, 0, 0, -24f, -8f, -8f, 16, 16, 16, 0f, false))
        part.f_14203554.add(C_67186370(part, 0, 0, 8f, -8f, -8f, 16, 16, 16, 0f, false))
        return part to texture
    }

    /** Whether the pixel at view (x, y) of the world camera (320 x 180 units, centre 0, y up) is red. */
    private fun Window.Pixels.redAt(x: Float, y: Float): Boolean {
        // Example on an 854 x 480 window: view x -16 maps to (144 / 320) * 854 = 384, and view y 0
        // maps to half the height, 240.
        val rgb = rgb(((x + 160f) / 320f * width).toInt(), ((90f - y) / 180f * height).toInt())
        // The loose thresholds accept shaded reds: red above 60, with green and blue each below
        // 30.
        return (rgb shr 16 and 0xFF) > 60 && (rgb shr 8 and 0xFF) < 30 && (rgb and 0xFF) < 30
    }

    @Test
    fun aModelPartInTheWorldPassIsDrawnAsOneInstancePerBoxWhereItsTransformPutsThem() {
        // Red only where a box's bottom face, the one seen from below, takes its texels.
        val (part, texture) = model(IntArray(64 * 32) { if (it % 64 in 16 until 32 && it / 64 < 16) 0xFFFF0000.toInt() else 0xFF00FF00.toInt() })
        val world = C_34399650()
        Game.minecraft.renderGlobal.entityModels[part] = texture
        try {
            val pixels = captureWorld(world)
            assertTrue(pixels.redAt(-16f, 0f) && pixels.redAt(16f, 0f), "both boxes show")
            // (0, 0) lies in the gap between the boxes, (-40, 0) lies left of the left box's edge
            // at -24, and (-16, 20) lies above it.
            assertTrue(!pixels.redAt(0f, 0f) && !pixels.redAt(-16f, 20f) && !pixels.redAt(-40f, 0f), "nothing else")
            // After the capture the collector holds no records, so records made for a frame do not
            // carry over into later frames.
            assertEquals(0, EntityModelCollector.recordCount, "the records are drawn and dropped")
        } finally {
            Game.minecraft.renderGlobal.entityModels.clear()
            C_88095733.m_63913887(texture)
        }
    }

    /** Renders [part] while the entity pass records, and returns the counts it left. */
    private fun recorded(part: C_94760802, texture: Int): Pair<Int, Int> {
        // The texture is handed over before beginFrame, as the collector records under whatever
        // the render sees at that point.
        C_37925375.m_20466433(texture)
        GraphiteEntityState.beginFrame()
        try {
            part.m_71968273(1f)
            // The counts are read inside the try block, before endFrame runs in finally; endFrame
            // also runs when the render throws.
            return EntityModelCollector.normalCount to EntityModelCollector.glintCount
        } finally {
            GraphiteEntityState.endFrame()
        }
    }

    @Test
    fun eachBoxIsRecordedUnderThePartsTransformAndGlintGoesToItsOwnStream() {
        val (part, texture) = model()
        // This 0.5 appears as rotateY(0.5f) in the expected matrix.
        part.f_79014262 = 0.5f
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        // The blend factors and enabled flag are saved here because the glint steps below change
        // them; the finally block puts them back.
        val blend = PipelineState.blendInfo.run { intArrayOf(srcRgbFactor, dstRgbFactor, srcAlphaFactor, dstAlphaFactor) }
        val blending = PipelineState.blendInfo.enabled
        try {
            C_37925375.m_20466433(texture)
            GraphiteEntityState.beginFrame()
            // Scale 2 doubles every length: pivot 40 becomes 80, box centre -16 becomes -32, and
            // box size 16 becomes 32.
            part.m_71968273(2f)
            assertEquals(2, EntityModelCollector.normalCount)
            // The first box: the part's pivot, its yaw, then the unit cube onto the box centre and size.
            val expected = Matrix4f().translate(0f, 80f, 0f).rotateY(0.5f).translate(-32f, 0f, 0f).scale(32f)
            // The first record's matrix is read from native memory at normalPtr; the 1e-3
            // tolerance absorbs float error from the rotation.
            val actual = Matrix4f().setFromAddress(EntityModelCollector.normalPtr())
            assertTrue(actual.equals(expected, 1e-3f), "$actual")
            // The model-view matrix must be back to the identity, so the part's own transform must
            // not leak into later draws.
            assertEquals(Matrix4f(), RenderSystem.modelView(), "the part's transform is undone")
            // The frame is ended here because recorded() begins a frame of its own.
            GraphiteEntityState.endFrame()

            // This flag must be reset after the check, or the glint and translucent steps below
            // would also record nothing.
            part.f_98170859 = true
            assertEquals(0 to 0, recorded(part, texture), "a hidden part records nothing")
            part.f_98170859 = false

            C_37925375.m_94088189()
            C_37925375.m_12614319(GL11.GL_SRC_COLOR, GL11.GL_ONE)
            // With the C_37925375.m_94088189 call and a SRC_COLOR, ONE blend, both boxes are
            // counted as glint and none as normal.
            assertEquals(0 to 2, recorded(part, texture), "glint")
            C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            // A standard alpha blend sends the same two boxes back to the normal count.
            assertEquals(2 to 0, recorded(part, texture), "translucent boxes are drawn with the others")
        } finally {
            // m_72824863 is called only when blending was off before the test, so a test that
            // started with blending on leaves it on.
            if (!blending) C_37925375.m_72824863()
            PipelineState.blendInfo.apply {
                srcRgbFactor = blend[0]; dstRgbFactor = blend[1]; srcAlphaFactor = blend[2]; dstAlphaFactor = blend[3]
            }
            C_37925375.m_23590488()
            C_88095733.m_63913887(texture)
        }
    }

    @Test
    fun aHeldItemIsNotRecordedButDrawnDirectlyBesideTheInstancedModels() {
        val (part, texture) = model()
        val (item, itemTexture) = model()
        // Shifting the item's x by 80 moves its box centres from -16 and 16 to 64 and 96, and its
        // left edge from -24 to 56.
        item.f_79022849 = 80f
        val layer = C_42537896().apply { this.item = item }
        var counts = -1
        // An entity without boxes of its own that draws its held-item layer.
        val holder = object : C_94760802() {
            override fun m_71968273(scale: Float) {
                val before = EntityModelCollector.normalCount
                layer.m_90564419(null, 0f, 0f, 1f, 0f, 0f, 0f, scale)
                counts = EntityModelCollector.normalCount - before
            }
        }
        Game.minecraft.renderGlobal.entityModels.putAll(mapOf(part to texture, holder to itemTexture))
        try {
            val pixels = captureWorld(C_34399650())
            // The layer added no records, so the item is drawn directly rather than collected as
            // instances.
            assertEquals(0, counts)
            assertTrue(pixels.redAt(-16f, 0f) && pixels.redAt(16f, 0f) && !pixels.redAt(0f, 0f), "the instanced model in its place")
            // 64 and 96 are the shifted box centres, and 40 lies left of the item's left edge at
            // 56.
            assertTrue(pixels.redAt(64f, 0f) && pixels.redAt(96f, 0f) && !pixels.redAt(40f, 0f), "the held item in its place")
        } finally {
            Game.minecraft.renderGlobal.entityModels.clear()
            C_88095733.m_63913887(texture)
            C_88095733.m_63913887(itemTexture)
        }
    }
}
