// Stand-in for the instance types of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// VkInstance creation through LWJGL's own Vulkan loader, and physical device selection.
package net.prismclient.vulkan.api.instance

import net.prismclient.vulkan.api.core.Version
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.device.PhysicalDevice
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK
import org.lwjgl.vulkan.VK10.vkCreateInstance
import org.lwjgl.vulkan.VK10.vkEnumeratePhysicalDevices
import org.lwjgl.vulkan.VkApplicationInfo
import org.lwjgl.vulkan.VkInstance
import org.lwjgl.vulkan.VkInstanceCreateInfo
import org.lwjgl.vulkan.VkPhysicalDevice

class ApplicationInfo(val apiVersion: Version)

class InstanceConfig(val applicationInfo: ApplicationInfo)

class InstanceConfigBuilder internal constructor() {
    private var applicationName = ""
    private var applicationVersion = Version(0, 0, 0)
    private var engineName = ""
    private var engineVersion = Version(0, 0, 0)
    private var apiVersion = Version.v1_2
    private val layers = linkedSetOf<String>()
    private val extensions = linkedSetOf<String>()

    fun setApplicationName(name: String) {
        applicationName = name
    }

    fun setEngineName(name: String) {
        engineName = name
    }

    fun setApplicationVersion(version: Version) {
        applicationVersion = version
    }

    fun setEngineVersion(version: Version) {
        engineVersion = version
    }

    fun setApiVersion(version: Version) {
        apiVersion = version
    }

    fun enableExtension(name: String) {
        extensions += name
    }

    /**
     * Also enables VK_EXT_debug_utils, so the caller can attach its own messenger.
     */
    fun enableValidationLayers() {
        layers += "VK_LAYER_KHRONOS_validation"
        extensions += "VK_EXT_debug_utils"
    }

    internal fun build(): VulkanInstance {
        // The wrapper and the caller's own LWJGL calls share LWJGL's loader.
        if (runCatching { VK.getFunctionProvider() }.getOrNull() == null) VK.create()
        MemoryStack.stackPush().use { stack ->
            val appInfo = VkApplicationInfo.calloc(stack)
                .`sType$Default`()
                .pApplicationName(stack.UTF8(applicationName))
                .applicationVersion(applicationVersion.encoded)
                .pEngineName(stack.UTF8(engineName))
                .engineVersion(engineVersion.encoded)
                .apiVersion(apiVersion.encoded)
            val createInfo = VkInstanceCreateInfo.calloc(stack)
                .`sType$Default`()
                .pApplicationInfo(appInfo)
                .ppEnabledLayerNames(stack.utf8List(layers))
                .ppEnabledExtensionNames(stack.utf8List(extensions))
            val pInstance = stack.mallocPointer(1)
            checkVulkanResult(vkCreateInstance(createInfo, null, pInstance), "Creating Vulkan instance")
            return VulkanInstance(VkInstance(pInstance[0], createInfo), InstanceConfig(ApplicationInfo(apiVersion)))
        }
    }
}

internal fun MemoryStack.utf8List(values: Collection<String>) =
    mallocPointer(values.size).also { pointers -> values.forEach { pointers.put(UTF8(it)) } }.flip()

class VulkanInstance internal constructor(internal val handle: VkInstance, val config: InstanceConfig) {
    /**
     * Among the devices [suitabilityFn] accepts, returns the one with the lowest [rateFn] score.
     */
    fun selectPhysicalDevice(
        rateFn: (PhysicalDevice) -> Int,
        suitabilityFn: (PhysicalDevice) -> Boolean,
    ): PhysicalDevice {
        val devices = MemoryStack.stackPush().use { stack ->
            val count = stack.mallocInt(1)
            checkVulkanResult(vkEnumeratePhysicalDevices(handle, count, null), "Counting physical devices")
            val pointers = stack.mallocPointer(count[0])
            checkVulkanResult(vkEnumeratePhysicalDevices(handle, count, pointers), "Enumerating physical devices")
            List(count[0]) { PhysicalDevice(VkPhysicalDevice(pointers[it], handle), this) }
        }
        return devices.filter(suitabilityFn).minByOrNull(rateFn)
            ?: throw VulkanException("No suitable Vulkan device among ${devices.size}")
    }
}
