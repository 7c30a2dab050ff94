// Stand-in for the clear values of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// VkClearValue as a colour or a depth/stencil value.
package net.prismclient.vulkan.api.types.clear

import org.lwjgl.vulkan.VkClearValue

data class ClearColorValue(val red: Float, val green: Float, val blue: Float, val alpha: Float)

/**
 * The stencil value is 0.
 */
data class ClearDepthStencilValue(val depth: Float)

sealed class ClearValue {
    internal abstract fun write(value: VkClearValue)

    data class Color(val value: ClearColorValue) : ClearValue() {
        override fun write(value: VkClearValue) {
            value.color()
                .float32(0, this.value.red)
                .float32(1, this.value.green)
                .float32(2, this.value.blue)
                .float32(3, this.value.alpha)
        }
    }

    data class DepthStencil(val value: ClearDepthStencilValue) : ClearValue() {
        override fun write(value: VkClearValue) {
            value.depthStencil().depth(this.value.depth).stencil(0)
        }
    }
}
