/*
 * Checks the pipeline cache that GraphiteRenderer keeps, keyed by StateKey. It covers which keys
 * the first game-loop pass and a prewarm build, when a lookup returns a cached pipeline and when a
 * state change makes a new one, how vertex formats map to shader keys and attribute locations, and
 * that bundled shader files overwrite stale ones on extraction. The cache is reached by reflection
 * into private fields, so the helpers depend on the field names runtimePipelines and entries.
 * Tests that change RenderState or the blend info restore it in finally blocks, because all tests
 * share one game.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.compatibility.IVertexFormat
import gg.quavitia.graphite.render.Pipelines
import gg.quavitia.graphite.slang.internal.ResourceExtractor
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.minecraft.unmapped.C_90362304
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import java.nio.file.Files

@ExtendWith(InGame::class)
class PipelinesTest {
    /**
     * Fifteen world shader keys: three standalone ones and twelve with the core_buffers_ prefix.
     */
    private val worldKeys = listOf("blit", "menu_blur", "clouds") + listOf(
        "block", "block_normals", "entity", "particle", "position", "position_color", "position_texture",
        "position_normal", "position_texture_color", "position_texture_normal", "position_texture2_color",
        "position_texture_color_normal",
    ).map { "core_buffers_$it" }
    /**
     * Four GUI keys, each a vertex layout with the gui_ prefix.
     */
    private val guiKeys = listOf("position", "position_color", "position_texture", "position_texture_color").map { "gui_$it" }

    /** The keys of every pipeline the renderer holds. */
    @Suppress("UNCHECKED_CAST")
    private fun cachedKeys(): Set<StateKey> {
        // get(null) reads the field as a static one, and the object it returns holds the map in
        // its own entries field.
        val cache = GraphiteRenderer::class.java.getDeclaredField("runtimePipelines").apply { isAccessible = true }.get(null)
        return (cache.javaClass.getDeclaredField("entries").apply { isAccessible = true }.get(cache) as Map<StateKey, *>).keys
    }

    /** World pipelines test and write depth, GUI ones neither; both blend and write every channel. */
    private fun assertEveryKeyBuilt() {
        val keys = cachedKeys()
        // Pairs each key list with its expected depth state: 3 for world, 0 for GUI.
        for ((shaders, depthState) in listOf(worldKeys to 3, guiKeys to 0)) {
            for (shader in shaders) {
                // Masking blendState with 1 tests only the enable bit, so any factors pass. A
                // single cached key must meet all four conditions at once, and the shader name
                // serves as the failure message.
                assertTrue(keys.any { it.shaderKey == shader && it.depthState == depthState && it.blendState and 1 == 1 && it.colorMask == 15 }, shader)
            }
        }
    }

    @Test
    fun theFirstGameLoopPassBuildsAPipelineForEveryKey() {
        Game.frames(1)

        assertEveryKeyBuilt()
    }

    @Test
    fun prewarmAfterDestroyRebuildsAndPutsBackTheCallersState() {
        Game.minecraft
        Pipelines.destroyPipelines()
        // A mixed list, so each value comes out as Any and is cast back in the finally block.
        val (cull, depthTest, mask, topology) = listOf(RenderState.cull, RenderState.depthTest, RenderState.getColorMask(), RenderState.topology)
        RenderState.enableCull()
        RenderState.disableDepthTest()
        RenderState.colorMask(true, false, true, false)
        // A state no prewarmed key matches: culling on, depth test off, only red and blue written,
        // topology 1.
        RenderState.setTopologyFromGl(1)
        try {
            Pipelines.prewarmCommonPipelines()

            assertEveryKeyBuilt()
            // The prewarm must hand back exactly this state; mask 5 is red (bit 0) plus blue (bit
            // 2).
            assertEquals(listOf(true, false, 5, 1), listOf(RenderState.cull, RenderState.depthTest, RenderState.getColorMask(), RenderState.topology))
        } finally {
            // cull is typed Any here, hence the comparison with true.
            if (cull == true) RenderState.enableCull() else RenderState.disableCull()
            RenderState.depthTest = depthTest as Boolean
            (mask as Int).let { RenderState.colorMask(it and 1 != 0, it and 2 != 0, it and 4 != 0, it and 8 != 0) }
            RenderState.topology = topology as Int
        }
    }

    @Test
    fun theSameStateGivesTheCachedPipelineAChangedBlendOrDepthANewOne() {
        Game.minecraft
        val format = C_90362304.f_58409821
        val blend = PipelineState.blendInfo
        val saved = listOf(blend.srcRgbFactor, blend.dstRgbFactor, blend.srcAlphaFactor, blend.dstAlphaFactor)
        val savedBlend = blend.enabled
        val savedDepth = RenderState.depthTest
        try {
            RenderState.disableBlend()
            RenderState.disableDepthTest()
            val first = GraphiteRenderer.getOrCreatePipeline("core_buffers_position_color", format)
            // Another key in between, so the second ask goes past the last-pipeline memo to the cache.
            GraphiteRenderer.getOrCreatePipeline("gui_position_color", format)
            assertSame(first, GraphiteRenderer.getOrCreatePipeline("core_buffers_position_color", format))

            RenderState.enableBlend()
            RenderState.blendFuncSeparate(0x302, 0x303, 1, 0x303)
            // With blending on, the same shader and format must yield a new pipeline, because the
            // blend is part of the key.
            val blended = GraphiteRenderer.getOrCreatePipeline("core_buffers_position_color", format)
            RenderState.enableDepthTest()
            // Turning the depth test on as well gives a third pipeline for the same shader and
            // format.
            val depthTested = GraphiteRenderer.getOrCreatePipeline("core_buffers_position_color", format)

            assertNotSame(first, blended)
            assertNotSame(blended, depthTested)
        } finally {
            blend.enabled = savedBlend
            blend.srcRgbFactor = saved[0]
            blend.dstRgbFactor = saved[1]
            blend.srcAlphaFactor = saved[2]
            blend.dstAlphaFactor = saved[3]
            if (savedDepth) RenderState.enableDepthTest() else RenderState.disableDepthTest()
        }
    }

    @Test
    fun formatsMapToTheirKeyAndAMissingArchiveFailsWithShaderLibrarysMessage() {
        Game.minecraft
        // Equal to the position-colour format but another instance; a GUI pass falls back to the
        // world map, then to the generic key.
        val positionColor = C_26773790(C_90362304.f_58409821) as IVertexFormat
        // A format holding only the second entry of f_37969496's element list, a layout no key map
        // names.
        val normalOnly = C_26773790().m_47489906(C_90362304.f_37969496.m_64127536()[1]) as IVertexFormat
        assertEquals("gui_position_color", positionColor.`graphite$pipelineKey`(true))
        assertEquals("core_buffers_position_color", positionColor.`graphite$pipelineKey`(false))
        // A format with no GUI entry still gets its world key when asked with the GUI flag.
        assertEquals("core_buffers_block", Pipelines.getCorePipelineKey(C_90362304.f_51724203, true))
        // No layout matches, so the generic core_buffers key comes back.
        assertEquals("core_buffers", normalOnly.`graphite$pipelineKey`(true))

        val error = assertThrows<IllegalStateException> {
            GraphiteRenderer.getOrCreatePipeline("no_such_shader", C_90362304.f_63729920)
        }
        // The whole message is compared, so its wording is part of what the test holds.
        assertEquals("Missing precompiled Slang shader binary for 'no_such_shader'. Run the Gradle resource pipeline first.", error.message)
    }

    @Test
    fun aFormatWithThreeTextureCoordinatesAndANormalGivesEachElementItsOwnLocation() {
        Game.minecraft
        val (position, normal) = C_90362304.f_37969496.m_64127536()
        val uv = C_28271920(C_28271920.C_78249581.f_74826271, C_28271920.C_83569783.f_45563463, 2)
        // Position, then the same two-component coordinate element three times, then the normal.
        val format = C_26773790().m_47489906(position).m_47489906(uv).m_47489906(uv).m_47489906(uv).m_47489906(normal)

        // The normal takes 4, so the three coordinate sets get 2, 3 and 5, and location 1 goes
        // unused by this format.
        assertEquals(listOf(0, 2, 3, 5, 4), VertexFormatMapper.toVertexInputState(format).attributes.map { it.location })
    }

    @Test
    fun extractingBundledFilesReplacesAFileOfTheSameSizeWithOtherBytes() {
        val bundled = checkNotNull(javaClass.getResourceAsStream("/assets/graphite/shaders/compiled/blit.bin")).use { it.readBytes() }
        val target = Files.createTempDirectory("graphite-extract")
        // A zero-filled file of exactly the bundled size, so only its content differs from the
        // bundled one.
        Files.write(target.resolve("blit.bin"), ByteArray(bundled.size))

        // The filter extracts blit.bin alone from the resource tree.
        ResourceExtractor.extractTree("/assets/graphite/shaders/compiled", target) { it == "blit.bin" }
        assertTrue(bundled.contentEquals(Files.readAllBytes(target.resolve("blit.bin"))))
        target.toFile().deleteRecursively()
    }
}
