// Stand-in for the physical device types of the Vulkan wrapper net.prismclient.vulkan.api (not
// served): properties, features, extensions and queue families as the driver reports them.
package net.prismclient.vulkan.api.device

import net.prismclient.vulkan.api.core.Version
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.instance.VulkanInstance
import net.prismclient.vulkan.api.instance.utf8List
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.PhysicalDeviceType
import net.prismclient.vulkan.api.types.flags.QueueCapability
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.vkCreateDevice
import org.lwjgl.vulkan.VK10.vkEnumerateDeviceExtensionProperties
import org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceFormatProperties
import org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceQueueFamilyProperties
import org.lwjgl.vulkan.VK11.vkGetPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VK11.vkGetPhysicalDeviceProperties2
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkDeviceCreateInfo
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo
import org.lwjgl.vulkan.VkExtensionProperties
import org.lwjgl.vulkan.VkFormatProperties
import org.lwjgl.vulkan.VkPhysicalDevice
import org.lwjgl.vulkan.VkPhysicalDeviceDynamicRenderingFeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VkPhysicalDeviceMultiDrawFeaturesEXT
import org.lwjgl.vulkan.VkPhysicalDeviceMultiDrawPropertiesEXT
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2
import org.lwjgl.vulkan.VkPhysicalDevicePushDescriptorPropertiesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceSynchronization2FeaturesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan13Features
import org.lwjgl.vulkan.VkQueueFamilyProperties

/**
 * The limits are null when the device lacks the extension that reports them.
 */
class PhysicalDeviceProperties(
    val type: PhysicalDeviceType,
    val apiVersion: Version,
    val maxPushDescriptors: Int?,
    val maxMultiDrawCount: Int?,
)

class QueueFamily(val index: Int, val capabilities: QueueCapability)

class PhysicalDevice internal constructor(internal val handle: VkPhysicalDevice, internal val instance: VulkanInstance) {
    private val extensions: Set<String> = MemoryStack.stackPush().use { stack ->
        val count = stack.mallocInt(1)
        checkVulkanResult(vkEnumerateDeviceExtensionProperties(handle, null as CharSequence?, count, null), "Counting device extensions")
        VkExtensionProperties.malloc(count[0]).use { properties ->
            checkVulkanResult(vkEnumerateDeviceExtensionProperties(handle, null as CharSequence?, count, properties), "Listing device extensions")
            properties.map { it.extensionNameString() }.toSet()
        }
    }

    val properties: PhysicalDeviceProperties

    /**
     * What the device supports; pushDescriptor means the extension is present.
     */
    val features: DeviceFeatureSet

    val queueFamilies: List<QueueFamily> = MemoryStack.stackPush().use { stack ->
        val count = stack.mallocInt(1)
        vkGetPhysicalDeviceQueueFamilyProperties(handle, count, null)
        val families = VkQueueFamilyProperties.malloc(count[0], stack)
        vkGetPhysicalDeviceQueueFamilyProperties(handle, count, families)
        List(count[0]) { QueueFamily(it, QueueCapability(families[it].queueFlags())) }
    }

    init {
        MemoryStack.stackPush().use { stack ->
            val pushDescriptor = VkPhysicalDevicePushDescriptorPropertiesKHR.calloc(stack).`sType$Default`()
            val multiDraw = VkPhysicalDeviceMultiDrawPropertiesEXT.calloc(stack).`sType$Default`()
            val properties2 = VkPhysicalDeviceProperties2.calloc(stack).`sType$Default`()
            if (supportsExtension("VK_KHR_push_descriptor")) properties2.pNext(pushDescriptor)
            if (supportsExtension("VK_EXT_multi_draw")) properties2.pNext(multiDraw)
            vkGetPhysicalDeviceProperties2(handle, properties2)
            properties = PhysicalDeviceProperties(
                type = PhysicalDeviceType.entries.first { it.vk == properties2.properties().deviceType() },
                apiVersion = Version.decode(properties2.properties().apiVersion()),
                maxPushDescriptors = pushDescriptor.maxPushDescriptors().takeIf { supportsExtension("VK_KHR_push_descriptor") },
                maxMultiDrawCount = multiDraw.maxMultiDrawCount().takeIf { supportsExtension("VK_EXT_multi_draw") },
            )

            // Structs left out of the chain stay zeroed, so they read as unsupported.
            val vulkan11 = VkPhysicalDeviceVulkan11Features.calloc(stack).`sType$Default`()
            val vulkan12 = VkPhysicalDeviceVulkan12Features.calloc(stack).`sType$Default`()
            val vulkan13 = VkPhysicalDeviceVulkan13Features.calloc(stack).`sType$Default`()
            val dynamicRendering = VkPhysicalDeviceDynamicRenderingFeaturesKHR.calloc(stack).`sType$Default`()
            val synchronization2 = VkPhysicalDeviceSynchronization2FeaturesKHR.calloc(stack).`sType$Default`()
            val multiDrawFeatures = VkPhysicalDeviceMultiDrawFeaturesEXT.calloc(stack).`sType$Default`()
            val features2 = VkPhysicalDeviceFeatures2.calloc(stack).`sType$Default`()
            if (properties.apiVersion >= Version.v1_2) features2.pNext(vulkan11).pNext(vulkan12)
            if (usesCore13) {
                features2.pNext(vulkan13)
            } else {
                if (supportsExtension("VK_KHR_dynamic_rendering")) features2.pNext(dynamicRendering)
                if (supportsExtension("VK_KHR_synchronization2")) features2.pNext(synchronization2)
            }
            if (supportsExtension("VK_EXT_multi_draw")) features2.pNext(multiDrawFeatures)
            vkGetPhysicalDeviceFeatures2(handle, features2)
            features = DeviceFeatureSet(
                multiDrawIndirect = features2.features().multiDrawIndirect(),
                shaderDrawParameters = vulkan11.shaderDrawParameters(),
                descriptorIndexing = vulkan12.descriptorIndexing(),
                descriptorBindingPartiallyBound = vulkan12.descriptorBindingPartiallyBound(),
                descriptorBindingVariableDescriptorCount = vulkan12.descriptorBindingVariableDescriptorCount(),
                descriptorBindingUpdateUnusedWhilePending = vulkan12.descriptorBindingUpdateUnusedWhilePending(),
                runtimeDescriptorArray = vulkan12.runtimeDescriptorArray(),
                timelineSemaphore = vulkan12.timelineSemaphore(),
                synchronization2 = vulkan13.synchronization2() || synchronization2.synchronization2(),
                dynamicRendering = vulkan13.dynamicRendering() || dynamicRendering.dynamicRendering(),
                pushDescriptor = supportsExtension("VK_KHR_push_descriptor"),
                multiDraw = multiDrawFeatures.multiDraw(),
                logicOp = features2.features().logicOp(),
            )
        }
    }

    /**
     * Vulkan 1.3 structs and commands may be used only when both the instance and the device are at
     * 1.3; otherwise their KHR extensions stand in.
     */
    internal val usesCore13: Boolean
        get() = minOf(instance.config.applicationInfo.apiVersion, properties.apiVersion) >= Version.v1_3

    fun supportsExtension(name: String): Boolean = name in extensions

    fun findQueueFamily(capability: QueueCapability): QueueFamily? =
        queueFamilies.firstOrNull { capability in it.capabilities }

    fun createLogicalDevice(block: DeviceConfigBuilder.() -> Unit): LogicalDevice {
        val config = DeviceConfigBuilder().apply(block)
        val wanted = config.features
        val extensions = config.extensions.toMutableSet()
        // Before 1.3 the synchronization2 feature exists only through its extension.
        if (wanted.synchronization2 && !usesCore13) extensions += "VK_KHR_synchronization2"
        MemoryStack.stackPush().use { stack ->
            val queues = VkDeviceQueueCreateInfo.calloc(config.queues.size, stack)
            config.queues.entries.forEachIndexed { index, (family, priorities) ->
                queues[index].`sType$Default`().queueFamilyIndex(family).pQueuePriorities(stack.floats(*priorities))
            }
            val features = VkPhysicalDeviceFeatures2.calloc(stack).`sType$Default`()
            features.features().multiDrawIndirect(wanted.multiDrawIndirect).logicOp(wanted.logicOp)
            features.pNext(
                VkPhysicalDeviceVulkan11Features.calloc(stack).`sType$Default`()
                    .shaderDrawParameters(wanted.shaderDrawParameters),
            )
            features.pNext(
                VkPhysicalDeviceVulkan12Features.calloc(stack).`sType$Default`()
                    .descriptorIndexing(wanted.descriptorIndexing)
                    .descriptorBindingPartiallyBound(wanted.descriptorBindingPartiallyBound)
                    .descriptorBindingVariableDescriptorCount(wanted.descriptorBindingVariableDescriptorCount)
                    .descriptorBindingUpdateUnusedWhilePending(wanted.descriptorBindingUpdateUnusedWhilePending)
                    .runtimeDescriptorArray(wanted.runtimeDescriptorArray)
                    .timelineSemaphore(wanted.timelineSemaphore),
            )
            if (usesCore13) {
                features.pNext(
                    VkPhysicalDeviceVulkan13Features.calloc(stack).`sType$Default`()
                        .dynamicRendering(wanted.dynamicRendering)
                        .synchronization2(wanted.synchronization2),
                )
            } else {
                if (wanted.dynamicRendering) {
                    features.pNext(VkPhysicalDeviceDynamicRenderingFeaturesKHR.calloc(stack).`sType$Default`().dynamicRendering(true))
                }
                if (wanted.synchronization2) {
                    features.pNext(VkPhysicalDeviceSynchronization2FeaturesKHR.calloc(stack).`sType$Default`().synchronization2(true))
                }
            }
            if (wanted.multiDraw) {
                features.pNext(VkPhysicalDeviceMultiDrawFeaturesEXT.calloc(stack).`sType$Default`().multiDraw(true))
            }
            val createInfo = VkDeviceCreateInfo.calloc(stack)
                .`sType$Default`()
                .pNext(features.address())
                .pQueueCreateInfos(queues)
                .ppEnabledExtensionNames(stack.utf8List(extensions))
            val pDevice = stack.mallocPointer(1)
            checkVulkanResult(vkCreateDevice(handle, createInfo, null, pDevice), "Creating logical device")
            val apiVersion = minOf(instance.config.applicationInfo.apiVersion, properties.apiVersion)
            return LogicalDevice(
                VkDevice(pDevice[0], handle, createInfo, apiVersion.encoded),
                this,
                dynamicRenderingKhr = "VK_KHR_dynamic_rendering" in extensions,
            )
        }
    }
}

/**
 * The first of D32_SFloat, D32_SFloat_S8_UInt and D24_UNorm_S8_UInt that optimal-tiling images can
 * use as a depth attachment.
 */
fun PhysicalDevice.findSupportedDepthFormat(): Format = MemoryStack.stackPush().use { stack ->
    val formatProperties = VkFormatProperties.malloc(stack)
    listOf(Format.D32_SFloat, Format.D32_SFloat_S8_UInt, Format.D24_UNorm_S8_UInt).firstOrNull {
        vkGetPhysicalDeviceFormatProperties(handle, it.vk, formatProperties)
        formatProperties.optimalTilingFeatures() and VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT != 0
    } ?: throw VulkanException("No supported depth format")
}
