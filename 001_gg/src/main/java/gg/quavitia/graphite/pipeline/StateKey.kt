package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.frame.FrameManager
import java.util.IdentityHashMap
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Value equality and hashing cover every field, so a change in any captured state gives a
 * different key.
 */
data class StateKey(
    val shaderKey: String,
    val vertexFormatId: Int,
    val vertexStride: Int,
    val colorFormat: Format,
    val depthFormat: Format,
    val assemblyRasterState: Int,
    val blendState: Int,
    val depthState: Int,
    val logicOpState: Int,
    val colorMask: Int
)
{
    companion object {
        /**
         * Keyed by instance identity, so equal but distinct formats are hashed separately. Entries
         * are never evicted.
         */
        private val signatureCache = IdentityHashMap<C_26773790, Int>()

        fun capture(shaderKey: String, vertexFormat: C_26773790): StateKey {
            // Captures formats and pipeline state as they are at the moment of the call.
            val state = PipelineState.current()
            return StateKey(
                shaderKey,
                vertexFormatSignature(vertexFormat),
                vertexFormat.m_87337626(),
                FrameManager.getCurrentColorFormat(),
                FrameManager.getCurrentDepthFormat(),
                state.get_assemblyRasterState(),
                state.get_blendState(),
                state.get_depthState(),
                state.get_logicOpState(),
                RenderState.getColorMask()
            )
        }

        private fun vertexFormatSignature(format: C_26773790): Int =
            signatureCache.getOrPut(format) {
                // Seeded with the same value stored as vertexStride, with Int overflow wrapping.
                // With stride 32 and no attributes, the signature is 32. With one attribute whose
                // parts give a, b and c, it is ((32*31 + a)*31 + b)*31 + c.
                var h = format.m_87337626()
                @Suppress("UNCHECKED_CAST")
                for (attr in format.m_64127536() as List<C_28271920>) {
                    h = 31 * h + attr.m_75237303().hashCode()
                    h = 31 * h + attr.m_49920987().hashCode()
                    h = 31 * h + attr.m_83508185()
                }
                h
            }
    }
}
