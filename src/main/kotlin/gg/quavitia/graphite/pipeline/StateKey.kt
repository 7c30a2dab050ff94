package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.frame.FrameManager
import java.util.IdentityHashMap
import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Identifies a pipeline by the shader, vertex layout, attachment formats and mirrored
 * legacy render state it was built for.
 *
 * Value equality and hashing cover every field, so a change in any captured state gives a
 * different key.
 */
data class StateKey(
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
         * Keyed by instance identity, so equal but distinct formats are hashed separately. Entries
         * are never evicted.
         */
        private val signatureCache = IdentityHashMap<C_26773790, Int>()

        /**
         * Reads the current frame attachment formats and mirrored render state, so keys captured
         * under different blend, depth or mask settings compare unequal even for the same shader
         * and vertex format.
         */
        fun capture(shaderKey: String, vertexFormat: C_26773790): StateKey {
            // Captures formats and pipeline state as they are at the moment of the call.
            val state = PipelineState.current()
            return StateKey(
                shaderKey,
                vertexFormatSignature(vertexFormat),
                vertexFormat.m_87337626(),
                FrameManager.currentColorFormat,
                FrameManager.currentDepthFormat,
                state.get_assemblyRasterState(),
                state.get_blendState(),
                state.get_depthState(),
                state.get_logicOpState(),
                RenderState.getColorMask()
            )
        }

        // Hash of the stride and each element's usage, type and count.
        private fun vertexFormatSignature(format: C_26773790): Int =
            signatureCache.getOrPut(format) {
                // Seeded with the stride and folded in element order; Int overflow wraps silently, and
                // the same elements in another order give a different result.
                // Seeded with the same value stored as vertexStride, with Int overflow wrapping.
                // With stride 32 and no attributes, the signature is 32. With one attribute whose
                // parts give a, b and c, it is ((32*31 + a)*31 + b)*31 + c.
                var h = format.m_87337626()
                for (attr in format.m_64127536()) {
                    h = 31 * h + attr.m_75237303().hashCode()
                    h = 31 * h + attr.m_49920987().hashCode()
                    h = 31 * h + attr.m_83508185()
                }
                h
            }
    }
}
