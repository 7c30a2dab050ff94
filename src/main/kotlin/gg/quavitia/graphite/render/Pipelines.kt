/*
 * Maps vertex formats to shader-key strings held in two insertion-ordered maps, one for the
 * general pass and one for the GUI pass, and passes each key with its format to
 * GraphiteRenderer.getOrCreatePipeline. A lookup tries the exact map key first and then a
 * structural comparison of formats. A GUI lookup falls back to the core map, and then to
 * "core_buffers". prewarmCommonPipelines requests the blit, menu_blur and clouds pipelines and
 * every registered core and GUI pipeline once, under a lock guarded by a volatile flag, and puts
 * back the captured render state afterwards. destroyPipelines invalidates the cached pipelines and
 * clears that flag, so the next prewarm runs again.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_90362304

/**
 * Compatibility facade for Graphite pipeline ownership.
 *
 * Maps vanilla vertex formats to the Graphite shader keys used to build
 * runtime pipelines through [gg.quavitia.graphite.GraphiteRenderer].
 */
object Pipelines {
    /**
     * linkedMapOf keeps registration order, so prewarm requests pipelines in that order and the
     * structural fallback scan returns the earliest registered match.
     */
    private val coreShaders = linkedMapOf<C_26773790, String>()
    private val guiShaders = linkedMapOf<C_26773790, String>()

    /**
     * Volatile makes a true value written inside the lock by one thread visible to the unlocked
     * fast-path check in another.
     */
    @Volatile
    private var commonPipelinesPrewarmed = false

    /**
     * Runs on first access of the object, so both maps are filled before any lookup or prewarm can
     * read them.
     */
    init {
        registerCoreShaders()
        registerGuiShaders()
    }

    /**
     * Snapshot of every RenderState and blend setting that the warm steps change, so prewarm
     * leaves the caller's state as it found it.
     */
    private data class SavedState(
        val depthTest: Boolean,
        val depthMask: Boolean,
        val cull: Boolean,
        val logicOp: Boolean,
        val colorMask: Int,
        val topology: Int,
        val blendEnabled: Boolean,
        val srcRgb: Int,
        val dstRgb: Int,
        val srcAlpha: Int,
        val dstAlpha: Int,
        val blendOp: Int
    ) {
        fun restore() {
            if (depthTest) RenderState.enableDepthTest() else RenderState.disableDepthTest()
            RenderState.depthMask(depthMask)
            if (cull) RenderState.enableCull() else RenderState.disableCull()
            if (logicOp) RenderState.enableColorLogicOp() else RenderState.disableColorLogicOp()
            // Bits 1, 2, 4 and 8 feed the four channel arguments in order; for example, a mask of
            // 5 enables only the first and third.
            RenderState.colorMask(
                (colorMask and 1) != 0,
                (colorMask and 2) != 0,
                (colorMask and 4) != 0,
                (colorMask and 8) != 0,
            )
            // The captured topology value is written back directly rather than converted through
            // setTopologyFromGl.
            RenderState.topology = topology
            PipelineState.blendInfo.enabled = blendEnabled
            PipelineState.blendInfo.srcRgbFactor = srcRgb
            PipelineState.blendInfo.dstRgbFactor = dstRgb
            PipelineState.blendInfo.srcAlphaFactor = srcAlpha
            PipelineState.blendInfo.dstAlphaFactor = dstAlpha
            PipelineState.blendInfo.blendOp = blendOp
        }

        companion object {
            fun capture(): SavedState {
                return SavedState(
                    depthTest = RenderState.depthTest,
                    depthMask = RenderState.depthMask,
                    cull = RenderState.cull,
                    logicOp = RenderState.logicOp,
                    colorMask = RenderState.getColorMask(),
                    topology = RenderState.topology,
                    blendEnabled = PipelineState.blendInfo.enabled,
                    srcRgb = PipelineState.blendInfo.srcRgbFactor,
                    dstRgb = PipelineState.blendInfo.dstRgbFactor,
                    srcAlpha = PipelineState.blendInfo.srcAlphaFactor,
                    dstAlpha = PipelineState.blendInfo.dstAlphaFactor,
                    blendOp = PipelineState.blendInfo.blendOp,
                )
            }
        }
    }

    fun init() {
        GraphiteRenderer.initialize()
    }

    fun getFastBlitPipeline(): RuntimeGraphicsPipeline =
        GraphiteRenderer.getOrCreatePipeline("blit", GraphiteVertexFormat.NONE)

    fun getCloudsPipeline(): RuntimeGraphicsPipeline =
        GraphiteRenderer.getOrCreatePipeline("clouds", C_90362304.f_63729920)

    val corePipeline: RuntimeGraphicsPipeline
        get() = getCorePipeline(C_90362304.f_99871898, false)

    @JvmStatic
    fun getCorePipeline(vertexFormat: C_26773790): RuntimeGraphicsPipeline =
        getCorePipeline(vertexFormat, false)

    @JvmStatic
    fun getCorePipeline(vertexFormat: C_26773790, guiPass: Boolean): RuntimeGraphicsPipeline {
        return GraphiteRenderer.getOrCreatePipeline(getCorePipelineKey(vertexFormat, guiPass), vertexFormat)
    }

    @JvmStatic
    fun getCorePipelineKey(vertexFormat: C_26773790): String = getCorePipelineKey(vertexFormat, false)

    @JvmStatic
    fun getCorePipelineKey(vertexFormat: C_26773790, guiPass: Boolean): String {
        if (guiPass) {
            lookup(guiShaders, vertexFormat)?.let { return it }
        }

        return lookup(coreShaders, vertexFormat) ?: "core_buffers"
    }

    fun destroyPipelines() {
        // RuntimeGraphicsPipeline::close is handed over as the callback for the invalidated
        // pipelines.
        GraphiteRenderer.invalidatePipelines(RuntimeGraphicsPipeline::close)
        // Cleared after invalidation so a later prewarmCommonPipelines call rebuilds the common
        // set instead of returning early.
        commonPipelinesPrewarmed = false
    }

    /**
     * Builds the common world and GUI pipelines once, ahead of their first use.
     * The temporary render-state edits are restored before the prewarm returns.
     */
    fun prewarmCommonPipelines() {
        // Double-checked: a cheap read without the lock, then a second check inside it, so two
        // racing callers cannot both warm.
        if (commonPipelinesPrewarmed) return
        synchronized(this) {
            if (commonPipelinesPrewarmed) return
            // State is captured before the warm steps change it. finally restores it even when a
            // pipeline request throws; the flag then stays false, so a later call tries again.
            val saved = SavedState.capture()
            try {
                warmWorldPipelines()
                warmGuiPipelines()
                commonPipelinesPrewarmed = true
            } finally {
                saved.restore()
            }
        }
    }

    private fun lookup(
        map: Map<C_26773790, String>,
        format: C_26773790
    ): String? {
        // Direct map lookup first. On a miss, the entries are scanned linearly with formatsMatch,
        // so a different format instance with the same layout still resolves to a key.
        return map[format] ?: map.entries.firstOrNull { (key, _) -> formatsMatch(key, format) }?.value
    }

    /**
     * Returns true on identity. Otherwise m_87337626 must match, the element lists must have equal
     * size, and each element pair at the same index must agree on all three compared properties,
     * in order.
     */
    private fun formatsMatch(a: C_26773790, b: C_26773790): Boolean {
        if (a === b) return true
        if (a.m_87337626() != b.m_87337626()) return false

        val aElements = a.m_64127536()
        val bElements = b.m_64127536()
        if (aElements.size != bElements.size) return false

        for (index in aElements.indices) {
            val ae = aElements[index]
            val be = bElements[index]
            if (ae.m_75237303() != be.m_75237303() ||
                ae.m_49920987() != be.m_49920987() ||
                ae.m_83508185() != be.m_83508185()
            ) {
                return false
            }
        }
        return true
    }

    private fun registerCoreShaders() {
        // Clearing first means repeated registration replaces entries instead of keeping old ones.
        coreShaders.clear()
        coreShaders[C_90362304.f_51724203] = "core_buffers_block"
        coreShaders[C_90362304.f_97182414] = "core_buffers_block_normals"
        coreShaders[C_90362304.f_56603916] = "core_buffers_entity"
        coreShaders[C_90362304.f_53443463] = "core_buffers_particle"
        coreShaders[C_90362304.f_63729920] = "core_buffers_position"
        coreShaders[C_90362304.f_58409821] = "core_buffers_position_color"
        coreShaders[C_90362304.f_42968381] = "core_buffers_position_texture"
        coreShaders[C_90362304.f_37969496] = "core_buffers_position_normal"
        coreShaders[C_90362304.f_70949019] = "core_buffers_position_texture_color"
        coreShaders[C_90362304.f_35765083] = "core_buffers_position_texture_normal"
        coreShaders[C_90362304.f_09254127] = "core_buffers_position_texture2_color"
        // This entry is also what the corePipeline property resolves, since that property asks for
        // f_99871898 without the GUI pass.
        coreShaders[C_90362304.f_99871898] = "core_buffers_position_texture_color_normal"
    }

    private fun registerGuiShaders() {
        guiShaders.clear()
        guiShaders[C_90362304.f_63729920] = "gui_position"
        guiShaders[C_90362304.f_58409821] = "gui_position_color"
        guiShaders[C_90362304.f_42968381] = "gui_position_texture"
        guiShaders[C_90362304.f_70949019] = "gui_position_texture_color"
    }

    /**
     * World state: depth test and depth writes on, culling off, blending on, logic op off, all
     * channels writable. This state is in effect while each pipeline is requested.
     */
    private fun warmWorldPipelines() {
        RenderState.enableDepthTest()
        RenderState.depthMask(true)
        RenderState.disableCull()
        RenderState.enableBlend()
        RenderState.disableColorLogicOp()
        RenderState.colorMask(true, true, true, true)
        RenderState.setTopologyFromGl(4) // GL_TRIANGLES

        getFastBlitPipeline()
        GraphiteRenderer.getOrCreatePipeline("menu_blur", GraphiteVertexFormat.NONE)
        getCloudsPipeline()
        coreShaders.forEach { (format, shaderKey) ->
            GraphiteRenderer.getOrCreatePipeline(shaderKey, format)
        }
    }

    /**
     * Differs from the world state by turning depth test and depth writes off. Culling, blending,
     * logic op, color mask and topology match the world settings.
     */
    private fun warmGuiPipelines() {
        RenderState.disableDepthTest()
        RenderState.depthMask(false)
        RenderState.enableBlend()
        RenderState.disableCull()
        RenderState.disableColorLogicOp()
        RenderState.colorMask(true, true, true, true)
        RenderState.setTopologyFromGl(4) // GL_TRIANGLES
        guiShaders.forEach { (format, shaderKey) ->
            GraphiteRenderer.getOrCreatePipeline(shaderKey, format)
        }
    }

}
