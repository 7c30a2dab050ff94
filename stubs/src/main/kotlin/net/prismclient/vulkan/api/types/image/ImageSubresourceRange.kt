// Stand-in for net.prismclient.vulkan.api.types.image.ImageSubresourceRange from the Vulkan wrapper
// the mod imports (not served): the values of a VkImageSubresourceRange.
package net.prismclient.vulkan.api.types.image

import net.prismclient.vulkan.api.types.flags.ImageAspect
import org.lwjgl.vulkan.VkImageSubresourceRange

data class ImageSubresourceRange(
    val aspectMask: ImageAspect,
    val baseMipLevel: Int = 0,
    val mipLevelCount: Int = 1,
    val baseArrayLayer: Int = 0,
    val arrayLayerCount: Int = 1,
) {
    internal fun write(range: VkImageSubresourceRange) {
        range.aspectMask(aspectMask.bits)
            .baseMipLevel(baseMipLevel)
            .levelCount(mipLevelCount)
            .baseArrayLayer(baseArrayLayer)
            .layerCount(arrayLayerCount)
    }
}
