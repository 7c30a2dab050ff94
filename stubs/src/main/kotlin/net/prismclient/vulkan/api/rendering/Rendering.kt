// Stand-in for the dynamic rendering records of the Vulkan wrapper net.prismclient.vulkan.api (not
// served): VkRenderingInfo and VkRenderingAttachmentInfo, without resolve or stencil attachments.
package net.prismclient.vulkan.api.rendering

import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.types.clear.ClearValue
import net.prismclient.vulkan.api.types.enum_.AttachmentLoadOperation
import net.prismclient.vulkan.api.types.enum_.AttachmentStoreOperation
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.geometry.Rect2D
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VkRenderingAttachmentInfo
import org.lwjgl.vulkan.VkRenderingInfo

class RenderingAttachmentInfo(
    val imageView: ImageView,
    val imageLayout: ImageLayout,
    val loadOp: AttachmentLoadOperation,
    val storeOp: AttachmentStoreOperation,
    val clearValue: ClearValue? = null,
) {
    internal fun write(info: VkRenderingAttachmentInfo) {
        info.`sType$Default`()
            .imageView(imageView.handle)
            .imageLayout(imageLayout.vk)
            .loadOp(loadOp.vk)
            .storeOp(storeOp.vk)
        clearValue?.write(info.clearValue())
    }
}

class RenderingInfo(
    val renderArea: Rect2D,
    val colorAttachments: List<RenderingAttachmentInfo>,
    val depthAttachment: RenderingAttachmentInfo? = null,
) {
    internal fun toVk(stack: MemoryStack): VkRenderingInfo {
        val colors = VkRenderingAttachmentInfo.calloc(colorAttachments.size, stack)
        colorAttachments.forEachIndexed { index, attachment -> attachment.write(colors[index]) }
        val depth = depthAttachment?.let { VkRenderingAttachmentInfo.calloc(stack).also(it::write) }
        val info = VkRenderingInfo.calloc(stack)
            .`sType$Default`()
            .layerCount(1)
            .pColorAttachments(colors)
            .pDepthAttachment(depth)
        info.renderArea().offset().set(renderArea.offset.x, renderArea.offset.y)
        info.renderArea().extent().set(renderArea.extent.width, renderArea.extent.height)
        return info
    }
}
