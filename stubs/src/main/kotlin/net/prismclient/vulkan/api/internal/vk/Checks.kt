// Stand-in for net.prismclient.vulkan.api.internal.vk.checkVulkanResult from the Vulkan wrapper the
// mod imports (not served).
package net.prismclient.vulkan.api.internal.vk

import net.prismclient.vulkan.api.core.VulkanResultException
import org.lwjgl.vulkan.VK10.VK_SUCCESS

/**
 * Throws [VulkanResultException] for every result other than VK_SUCCESS.
 */
fun checkVulkanResult(result: Int, message: String) {
    if (result != VK_SUCCESS) throw VulkanResultException(result, message)
}
