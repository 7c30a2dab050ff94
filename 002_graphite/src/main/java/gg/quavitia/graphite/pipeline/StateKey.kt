package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.frame.FrameManager
import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Identifies a pipeline by the shader, vertex layout, attachment formats and mirrored
 * legacy render state it was built for.
 */
internal data class StateKey(
    val shaderKey:          String,
    val vertexFormatId:     Int,
    val vertexStride:       Int,
    val colorFormat:        Format,
    val depthFormat:        Format,
    val assemblyRasterState: Int,
    val blendState:         Int,
    val depthState:         Int,
    val logicOpState:       Int,
    val colorMask:          Int,
) {
    companion object {
        /**
         * Reads the current frame attachment formats and mirrored render state, so keys captured
         * under different blend, depth or mask settings compare unequal even for the same shader
         * and vertex format.
         */
        fun capture(shaderKey: String, vertexFormat: C_26773790): StateKey {
            val state = PipelineState.current()
            return StateKey(
                shaderKey          = shaderKey,
                vertexFormatId     = vertexFormatSignature(vertexFormat),
                vertexStride       = vertexFormat.m_87337626(),
                colorFormat        = FrameManager.currentColorFormat,
                depthFormat        = FrameManager.currentDepthFormat,
                assemblyRasterState  = state._assemblyRasterState,
                blendState         = state._blendState,
                depthState         = state._depthState,
                logicOpState       = state._logicOpState,
                colorMask          = RenderState.colorMask,
            )
        }

        // Hash of the stride and each element's usage, type and count.
        private fun vertexFormatSignature(vertexFormat: C_26773790): Int {
            // Seeded with the stride and folded in element order; Int overflow wraps silently, and
            // the same elements in another order give a different result.
            var hash = vertexFormat.m_87337626()
            for (element in vertexFormat.m_64127536()) {
                hash = 31 * hash + element.m_75237303().hashCode()
                hash = 31 * hash + element.m_49920987().hashCode()
                hash = 31 * hash + element.m_83508185()
            }
            return hash
        }
    }
}
