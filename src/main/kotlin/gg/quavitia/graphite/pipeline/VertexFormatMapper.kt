package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.compatibility.IVertexFormat
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.prismclient.vulkan.api.pipeline.VertexInputAttribute
import net.prismclient.vulkan.api.pipeline.VertexInputBinding
import net.prismclient.vulkan.api.pipeline.VertexInputState
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Translates a Minecraft vertex format into Vulkan vertex-input state.
 *
 * One binding covers the entire vertex buffer; attributes are emitted in the iteration order
 * of the source format, skipping padding elements. Per-element offsets are read through
 * [IVertexFormat] when the format implements it.
 */
object VertexFormatMapper {

    /**
     * Build the [VertexInputState] matching this vertex format. Single binding (0); one
     * attribute per non-padding element in iteration order.
     */
    fun toVertexInputState(vertexFormat: C_26773790): VertexInputState {
        val iface = vertexFormat as? IVertexFormat
        val attributes = mutableListOf<VertexInputAttribute>()

        // Counts earlier elements of this usage, so the first gets location 2 and the second
        // location 3.
        var uvIndex = 0
        // index counts every element, padding included, so offsets are looked up at the element's
        // true position even though padding gets no attribute.
        vertexFormat.m_64127536().forEachIndexed { index, element ->
            if (element.m_75237303() == C_28271920.C_83569783.f_08309305) return@forEachIndexed
            attributes += VertexInputAttribute(
                location  = mapLocation(element, uvIndex),
                binding   = 0,
                format    = mapFormat(element),
                offset    = iface?.getOffset(index) ?: vertexFormat.m_06243885(index),
            )

            // Incremented after the attribute is built, so the current element used the earlier
            // count.
            if (element.m_75237303() == C_28271920.C_83569783.f_45563463) {
                uvIndex++
            }
        }

        // The stride spans the whole vertex, padding included.
        val binding = VertexInputBinding(
            binding = 0,
            stride  = vertexFormat.m_87337626(),
        )

        return VertexInputState(
            bindings   = listOf(binding),
            attributes = attributes,
        )
    }

    /**
     * Any usage and type pair not listed throws an IllegalStateException instead of producing a
     * guessed format.
     */
    private fun mapFormat(element: C_28271920): Format = when (element.m_75237303()) {
        C_28271920.C_83569783.f_15466443 -> when (element.m_49920987()) {
            C_28271920.C_78249581.f_74826271   -> Format.R32G32B32_SFloat       // vec3
            C_28271920.C_78249581.f_82584333 -> Format.R16G16B16A16_SInt       // ivec4
            C_28271920.C_78249581.f_45355406    -> Format.R8G8B8A8_SInt          // ivec4 signed byte
            else                           -> unsupported(element)
        }
        C_28271920.C_83569783.f_33471100          -> when (element.m_49920987()) {
            C_28271920.C_78249581.f_51876560 -> Format.R8G8B8A8_UNorm            // vec4
            C_28271920.C_78249581.f_58133493    -> Format.R32_UInt                   // uint
            else                              -> unsupported(element)
        }
        C_28271920.C_83569783.f_45563463              -> when (element.m_49920987()) {
            C_28271920.C_78249581.f_74826271    -> Format.R32G32_SFloat           // vec2
            C_28271920.C_78249581.f_82584333 -> Format.R16G16_SInt             // ivec2
            C_28271920.C_78249581.f_58133493    -> Format.R32_UInt                // uint
            C_28271920.C_78249581.f_93250315    -> Format.R16G16_UInt             // uvec2
            else                             -> unsupported(element)
        }
        C_28271920.C_83569783.f_57868036  -> Format.R8G8B8A8_SNorm                // vec4 normalised int8
        else                -> unsupported(element)
    }

    /**
     * Locations depend only on usage, not on where the element sits in the format. A third texture
     * coordinate and later ones go past the normal's location 4, so no two elements share one.
     */
    private fun mapLocation(element: C_28271920, uvIndex: Int): Int = when (element.m_75237303()) {
        C_28271920.C_83569783.f_15466443 -> 0
        C_28271920.C_83569783.f_33471100          -> 1
        C_28271920.C_83569783.f_45563463              -> if (uvIndex < 2) 2 + uvIndex else 3 + uvIndex
        C_28271920.C_83569783.f_57868036  -> 4
        else                -> error("Unknown vertex element type: ${element.m_75237303()}")
    }

    /**
     * Returning Nothing lets the call stand as a branch of either when.
     */
    private fun unsupported(element: C_28271920): Nothing =
        error("Unsupported vertex element ${element.m_75237303()}/${element.m_49920987()}.")
}
