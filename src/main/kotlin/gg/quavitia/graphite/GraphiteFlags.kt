/*
 * Turns Vulkan validation on or off with one compile-time switch. Before the instance is created,
 * configureFlagsEarly asks the instance builder for validation layers. Once GraphiteVK's instance
 * exists, configureFlagsLate registers a debug messenger that prints each warning and error to
 * standard error, together with the Java stack.
 */
package gg.quavitia.graphite

import net.prismclient.vulkan.api.instance.InstanceConfigBuilder
import net.prismclient.vulkan.api.interop.RawHandles

import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.EXTDebugUtils
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkDebugUtilsMessengerCallbackDataEXT
import org.lwjgl.vulkan.VkDebugUtilsMessengerCreateInfoEXT

object GraphiteFlags {
    /**
     * Because this is a const false, both configure functions skip their bodies, so layers and
     * messenger are always enabled or disabled together.
     */
    const val VALIDATION = false

    fun configureFlagsEarly(instanceConfig: InstanceConfigBuilder) {
        if (VALIDATION) {
            instanceConfig.enableValidationLayers()
        }
    }

    /**
     * Holds the raw messenger handle, which is only written after creation succeeds; -1 means no
     * messenger was created.
     */
    private var pDebugMessenger = -1L

    fun configureFlagsLate() {
        with(GraphiteVK) {
            if (VALIDATION) {
                // Create and register the debug messenger after instance creation
                MemoryStack.stackPush().use { stack ->
                    val createInfo = VkDebugUtilsMessengerCreateInfoEXT.calloc(stack)
                        .`sType$Default`()
                        .messageSeverity(EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT or EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT)
                        .messageType(
                            EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_TYPE_VALIDATION_BIT_EXT
                        )
                        // Debug callback for validation layer messages
                        .pfnUserCallback { messageSeverity, _, pCallbackData, _ ->
                            val data = VkDebugUtilsMessengerCallbackDataEXT.create(pCallbackData)
                            // The error bit is tested first, so a mask with both bits set prints
                            // ERROR; INFO is only a fallback, since just warnings and errors are
                            // requested.
                            val severity = when {
                                messageSeverity and EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT != 0 -> "ERROR"
                                messageSeverity and EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT != 0 -> "WARN"
                                else -> "INFO"
                            }

                            val message = data.pMessageString()
                            System.err.println("[$severity] Vulkan Validation: $message")

                            // Print Java stack trace to see where (in our code) triggered it
                            val stackTrace = Thread.currentThread().stackTrace
                            System.err.println("  Java Stack Trace:")
                            // Starts at index 1 to skip the first frame, which on common JVMs is
                            // getStackTrace itself.
                            for (i in 1 until stackTrace.size) {
                                System.err.println("    at ${stackTrace[i]}")
                            }

                            // VK_FALSE tells the layers not to abort the Vulkan call that raised
                            // the message.
                            VK10.VK_FALSE
                        }

                    // The stack buffer is freed when the use block ends, so the handle is copied
                    // out into the field before then.
                    val pMessengerBuffer = stack.mallocLong(1)

                    EXTDebugUtils.vkCreateDebugUtilsMessengerEXT(RawHandles.vkInstance(instance), createInfo, null, pMessengerBuffer)

                    pDebugMessenger = pMessengerBuffer.get(0)
                }
            }
        }
    }
}
