package gg.quavitia.graphite.pipeline

/**
 * The fixed-function state mirrored in [RenderState], packed into the four ints a [StateKey]
 * carries. RuntimeGraphicsPipelineFactory decodes them with the masks and shifts below.
 */
object PipelineState {
    // assemblyRasterState: VkPrimitiveTopology in bits 0-3, back-face culling in bit 4.
    const val TOPOLOGY_MASK = 0xF
    const val CULL_BIT = 0x10

    // blendState: enable in bit 0, then 5 bits per VkBlendFactor and 3 bits of VkBlendOp.
    const val BLEND_ENABLED_BIT = 0x1
    const val BLEND_FACTOR_MASK = 0x1F
    const val BLEND_OP_MASK = 0x7
    const val SRC_RGB_SHIFT = 1
    const val DST_RGB_SHIFT = 6
    const val SRC_ALPHA_SHIFT = 11
    const val DST_ALPHA_SHIFT = 16
    const val BLEND_OP_SHIFT = 21

    // depthState: test in bit 0, writes in bit 1.
    const val DEPTH_TEST_BIT = 0x1
    const val DEPTH_WRITE_BIT = 0x2

    // logicOpState: enable in bit 0, VkLogicOp in bits 1-4.
    const val LOGIC_OP_ENABLED_BIT = 0x1
    const val LOGIC_OP_SHIFT = 1
    const val LOGIC_OP_MASK = 0xF

    /**
     * The only colour logic op the game uses, GL_OR_REVERSE, as VkLogicOp.
     */
    private const val LOGIC_OP_OR_REVERSE = 11

    /**
     * The blend settings, in VkBlendFactor and VkBlendOp numbering. Callers save and restore the
     * fields directly, so the packed value is read from them each time.
     */
    @JvmField
    val blendInfo = BlendInfo()

    val assemblyRasterState: Int
        get() = (RenderState.topology and TOPOLOGY_MASK) or (if (RenderState.cull) CULL_BIT else 0)

    /**
     * With blending off the factors do not matter, so they are left out of the key.
     */
    val blendState: Int
        get() {
            if (!blendInfo.enabled) return 0
            return BLEND_ENABLED_BIT or
                (blendInfo.srcRgbFactor shl SRC_RGB_SHIFT) or
                (blendInfo.dstRgbFactor shl DST_RGB_SHIFT) or
                (blendInfo.srcAlphaFactor shl SRC_ALPHA_SHIFT) or
                (blendInfo.dstAlphaFactor shl DST_ALPHA_SHIFT) or
                (blendInfo.blendOp shl BLEND_OP_SHIFT)
        }

    val depthState: Int
        get() = (if (RenderState.depthTest) DEPTH_TEST_BIT else 0) or (if (RenderState.depthMask) DEPTH_WRITE_BIT else 0)

    val logicOpState: Int
        get() = if (RenderState.logicOp) LOGIC_OP_ENABLED_BIT or (LOGIC_OP_OR_REVERSE shl LOGIC_OP_SHIFT) else 0

    fun current(): Snapshot = Snapshot(assemblyRasterState, blendState, depthState, logicOpState)

    /**
     * GL's defaults: blending off, source ONE, destination ZERO, ADD.
     */
    class BlendInfo {
        @JvmField
        var enabled = false
        @JvmField
        var srcRgbFactor = 1
        @JvmField
        var dstRgbFactor = 0
        @JvmField
        var srcAlphaFactor = 1
        @JvmField
        var dstAlphaFactor = 0
        @JvmField
        var blendOp = 0
    }

    /**
     * The packed state at one moment.
     */
    class Snapshot(
        private val assemblyRasterState: Int,
        private val blendState: Int,
        private val depthState: Int,
        private val logicOpState: Int,
    ) {
        fun get_assemblyRasterState(): Int = assemblyRasterState

        fun get_blendState(): Int = blendState

        fun get_depthState(): Int = depthState

        fun get_logicOpState(): Int = logicOpState
    }
}
