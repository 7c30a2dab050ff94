// Stand-in for the copy records of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// VkImageSubresourceLayers, VkBufferImageCopy, VkImageCopy and VkImageBlit.
package net.prismclient.vulkan.api.types.transfer

import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.geometry.Offset3D
import org.lwjgl.vulkan.VkExtent3D
import org.lwjgl.vulkan.VkImageSubresourceLayers
import org.lwjgl.vulkan.VkOffset3D

data class ImageSubresourceLayers(
    val aspectMask: ImageAspect,
    val mipLevel: Int = 0,
    val baseArrayLayer: Int = 0,
    val layerCount: Int = 1,
) {
    internal fun write(layers: VkImageSubresourceLayers) {
        layers.aspectMask(aspectMask.bits).mipLevel(mipLevel).baseArrayLayer(baseArrayLayer).layerCount(layerCount)
    }
}

/**
 * The buffer side is tightly packed from offset 0.
 */
data class BufferImageCopy(
    val imageSubresource: ImageSubresourceLayers,
    val imageOffset: Offset3D,
    val imageExtent: Extent3D,
)

/**
 * Copies [extent] texels from the origin of [source] to the origin of [destination].
 */
data class ImageCopy(
    val source: ImageSubresourceLayers,
    val destination: ImageSubresourceLayers,
    val extent: Extent3D,
)

/**
 * Each range is the pair of opposite corners of a region, as in VkImageBlit.
 */
data class ImageBlit(
    val source: ImageSubresourceLayers,
    val sourceRange: Pair<Offset3D, Offset3D>,
    val destination: ImageSubresourceLayers,
    val destinationRange: Pair<Offset3D, Offset3D>,
)

internal fun Offset3D.write(offset: VkOffset3D) {
    offset.set(x, y, z)
}

internal fun Extent3D.write(extent: VkExtent3D) {
    extent.set(width, height, depth)
}
