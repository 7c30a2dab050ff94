// Stand-in for the synchronisation types of the Vulkan wrapper net.prismclient.vulkan.api (not
// served): fences, binary and timeline semaphores, and the waits and signals of a submission.
package net.prismclient.vulkan.api.sync

import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import org.lwjgl.vulkan.VK10.vkDestroyFence
import org.lwjgl.vulkan.VK10.vkDestroySemaphore
import org.lwjgl.vulkan.VK10.vkGetFenceStatus
import org.lwjgl.vulkan.VK10.vkResetFences
import org.lwjgl.vulkan.VK10.vkWaitForFences
import org.lwjgl.vulkan.VK12.vkGetSemaphoreCounterValue
import org.lwjgl.vulkan.VK12.vkWaitSemaphores
import org.lwjgl.vulkan.VkSemaphoreWaitInfo

class Fence internal constructor(private val device: LogicalDevice, internal val handle: Long) : AutoCloseable {
    val isSignaled: Boolean
        get() = vkGetFenceStatus(device.handle, handle) == VK_SUCCESS

    /**
     * Blocks until the fence is signaled. Named await on the JVM, where wait() belongs to Object.
     */
    @JvmName("await")
    fun wait() {
        checkVulkanResult(vkWaitForFences(device.handle, handle, true, Long.MAX_VALUE), "Waiting for fence")
    }

    fun reset() {
        checkVulkanResult(vkResetFences(device.handle, handle), "Resetting fence")
    }

    override fun close() {
        vkDestroyFence(device.handle, handle, null)
    }
}

sealed interface Semaphore {
    val handle: Long
}

class BinarySemaphore internal constructor(
    private val device: LogicalDevice,
    override val handle: Long,
) : Semaphore, AutoCloseable {
    override fun close() {
        vkDestroySemaphore(device.handle, handle, null)
    }
}

class TimelineSemaphore internal constructor(
    private val device: LogicalDevice,
    override val handle: Long,
) : Semaphore {
    fun value(): Long = MemoryStack.stackPush().use { stack ->
        val value = stack.mallocLong(1)
        checkVulkanResult(vkGetSemaphoreCounterValue(device.handle, handle, value), "Reading timeline semaphore")
        value[0]
    }

    fun waitFor(value: Long, timeoutNs: Long) {
        MemoryStack.stackPush().use { stack ->
            val info = VkSemaphoreWaitInfo.calloc(stack)
                .`sType$Default`()
                .semaphoreCount(1)
                .pSemaphores(stack.longs(handle))
                .pValues(stack.longs(value))
            checkVulkanResult(vkWaitSemaphores(device.handle, info, timeoutNs), "Waiting for timeline semaphore")
        }
    }
}

data class SemaphoreWait(val semaphore: Semaphore, val stageMask: PipelineStageMask, val value: Long = 0)

data class SemaphoreSignal(val semaphore: Semaphore, val value: Long = 0)
