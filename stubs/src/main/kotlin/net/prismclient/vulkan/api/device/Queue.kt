// Stand-in for net.prismclient.vulkan.api.device.Queue and its submit from the Vulkan wrapper the
// mod imports (not served). Callers lock the queue themselves.
package net.prismclient.vulkan.api.device

import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.SemaphoreWait
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_NULL_HANDLE
import org.lwjgl.vulkan.VK10.vkQueueSubmit
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkSubmitInfo
import org.lwjgl.vulkan.VkTimelineSemaphoreSubmitInfo

class Queue internal constructor(internal val device: LogicalDevice, internal val handle: VkQueue, val familyIndex: Int)

data class QueueSubmission(
    val commandBuffers: List<CommandBuffer>,
    val waitSemaphores: List<SemaphoreWait> = emptyList(),
    val signalSemaphores: List<SemaphoreSignal> = emptyList(),
)

/**
 * Every submission carries a VkTimelineSemaphoreSubmitInfo; binary semaphores take value 0 there.
 */
fun Queue.submit(submissions: List<QueueSubmission>, fence: Fence? = null) {
    MemoryStack.stackPush().use { stack ->
        val infos = VkSubmitInfo.calloc(submissions.size, stack)
        submissions.forEachIndexed { index, submission ->
            val waits = submission.waitSemaphores
            val signals = submission.signalSemaphores
            val values = VkTimelineSemaphoreSubmitInfo.calloc(stack)
                .`sType$Default`()
                .pWaitSemaphoreValues(stack.longs(*LongArray(waits.size) { waits[it].value }))
                .pSignalSemaphoreValues(stack.longs(*LongArray(signals.size) { signals[it].value }))
            infos[index]
                .`sType$Default`()
                .pNext(values.address())
                .waitSemaphoreCount(waits.size)
                .pWaitSemaphores(stack.longs(*LongArray(waits.size) { waits[it].semaphore.handle }))
                .pWaitDstStageMask(stack.ints(*IntArray(waits.size) { waits[it].stageMask.bits }))
                .pCommandBuffers(stack.pointers(*submission.commandBuffers.map { it.handle }.toTypedArray()))
                .pSignalSemaphores(stack.longs(*LongArray(signals.size) { signals[it].semaphore.handle }))
        }
        checkVulkanResult(vkQueueSubmit(handle, infos, fence?.handle ?: VK_NULL_HANDLE), "Submitting to queue")
    }
}
