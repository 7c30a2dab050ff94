// Stand-in for the exceptions of the Vulkan wrapper net.prismclient.vulkan.api (not served).
package net.prismclient.vulkan.api.core

open class VulkanException(message: String) : RuntimeException(message)

/**
 * A Vulkan call returned [resultCode] (a VkResult) instead of VK_SUCCESS.
 */
class VulkanResultException(val resultCode: Int, message: String) :
    VulkanException("$message (VkResult $resultCode)")
