// Stand-in for net.prismclient.vulkan.api.Vulkan, the entry point of the Vulkan wrapper the mod
// imports (not served).
package net.prismclient.vulkan.api

import net.prismclient.vulkan.api.instance.InstanceConfigBuilder
import net.prismclient.vulkan.api.instance.VulkanInstance

object Vulkan {
    fun createInstance(block: InstanceConfigBuilder.() -> Unit): VulkanInstance =
        InstanceConfigBuilder().apply(block).build()
}
