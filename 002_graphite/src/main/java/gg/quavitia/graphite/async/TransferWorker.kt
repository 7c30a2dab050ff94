package gg.quavitia.graphite.async

import gg.quavitia.graphite.async.TransferTask.BufferTransferTask
import gg.quavitia.graphite.async.TransferTask.FenceTransferTask
import gg.quavitia.graphite.async.TransferTask.FlushTransferTask
import gg.quavitia.graphite.async.TransferTask.ImageTransferTask
import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.queue.GraphiteQueue
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.flags.CommandPoolFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import org.apache.logging.log4j.LogManager
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkBufferCopy
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkBufferImageCopy
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkMemoryAllocateInfo
import org.lwjgl.vulkan.VkMemoryRequirements
import org.lwjgl.vulkan.VkSubmitInfo

class TransferWorker : Thread("Minerva-Transfer-Worker") {
    companion object {
        private const val STAGING_SIZE = 64L * 1024 * 1024
        private const val MAX_BATCH_TRANSFERS = 2048

        /**
         * Gives the source stage for a barrier leaving this layout. UNDEFINED pairs with
         * TOP_OF_PIPE and no access because its contents are discarded.
         */
        private fun stageForLayout(layout: Int): Int = when (layout) {
            VK10.VK_IMAGE_LAYOUT_UNDEFINED -> VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
            VK10.VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> VK10.VK_PIPELINE_STAGE_TRANSFER_BIT
            VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> VK10.VK_PIPELINE_STAGE_TRANSFER_BIT
            VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
            VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
            VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL -> VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT or VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
            VK10.VK_IMAGE_LAYOUT_GENERAL -> VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT
            else -> VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
        }

        private fun accessForLayout(layout: Int): Int = when (layout) {
            VK10.VK_IMAGE_LAYOUT_UNDEFINED -> 0
            VK10.VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> VK10.VK_ACCESS_TRANSFER_READ_BIT
            VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> VK10.VK_ACCESS_TRANSFER_WRITE_BIT
            VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK10.VK_ACCESS_SHADER_READ_BIT
            VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT
            VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL -> VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT or VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT
            VK10.VK_IMAGE_LAYOUT_GENERAL -> VK10.VK_ACCESS_SHADER_READ_BIT or VK10.VK_ACCESS_SHADER_WRITE_BIT
            else -> 0
        }

        /**
         * Packs each ARGB int into B, G, R, A byte order, so 0xFF112233 becomes 33 22 11 FF.
         * Single-byte puts make the result independent of the buffer's byte order. Each pixel
         * writes 4 bytes, so the slice overflows if pixels holds more than width * height entries.
         */
        private fun writeArgbPixelsAsBgra(dst: ByteBuffer, pixels: IntArray) {
            for (pixel in pixels) {
                dst.put(pixel.toByte())
                dst.put((pixel ushr 8).toByte())
                dst.put((pixel ushr 16).toByte())
                dst.put((pixel ushr 24).toByte())
            }
        }
    }

    private val logger = LogManager.getLogger("Transfer/Worker")
    private val transferPool: CommandPool =
        device.createCommandPool(
            DeviceManager.transferGraphiteQueue.apiQueue.familyIndex,
            CommandPoolFlags.ResetCommandBuffer + CommandPoolFlags.Transient
        )
    /**
     * One command buffer is reused for every batch. A batch must therefore be fully submitted and
     * waited on before the next one begins.
     */
    private val cmd: CommandBuffer = transferPool.allocatePrimary()
    private lateinit var recorder: CommandRecorder
    private var stagingBuffer = 0L
    private var stagingMemory = 0L
    private var mappedStaging: ByteBuffer? = null
    private var submitFence = 0L
    private var stagingOffset = 0L

    init {
        // Daemon, so a worker blocked in take() does not keep the JVM alive.
        isDaemon = true
        createStagingBuffer()
        createSubmitFence()
    }

    override fun run() {

        try {
            val queue = TransferManager.tasks

            while (!currentThread().isInterrupted) {
                // Block until work is available
                val first = queue.take()

                try {
                    processTasks(queue, first)
                } catch (t: Throwable) {
                    logger.error("Transfer worker task processing failed", t)
                }
            }
        } catch (_: InterruptedException) {
            // take() throws when interrupted. The flag is restored so the thread stays marked as
            // interrupted as it exits.
            currentThread().interrupt()
        }
    }

    // Drain queue and batch commands
    private fun processTasks(queue: BlockingQueue<TransferTask>, firstTask: TransferTask) {
        var task: TransferTask? = firstTask
        var hasActiveRecorder = false
        var recordedTransfers = 0
        while (task != null) {
            when (task) {
                is BufferTransferTask -> {
                    if (!hasActiveRecorder) {
                        beginCommandBuffer()
                        hasActiveRecorder = true
                    }
                    recordBufferCopy(task)
                    recordedTransfers++
                }

                is ImageTransferTask -> {
                    // 4 bytes per pixel, so a 1024 x 1024 image needs 4,194,304 bytes and 16 of
                    // them fit in one staging batch.
                    val size = task.width() * task.height() * 4
                    if (size > STAGING_SIZE) {
                        throw IllegalStateException(
                            "Image transfer exceeds staging buffer capacity ($size > $STAGING_SIZE)"
                        )
                    }

                    // Staging space is reclaimed only by a flush. When the next image would pass
                    // the 64 MiB end, pending commands are submitted first so the upload can
                    // restart at offset 0.
                    if (hasActiveRecorder && stagingOffset + size > STAGING_SIZE) {
                        flushRecordedCommands(0L)
                        hasActiveRecorder = false
                        recordedTransfers = 0
                    }

                    if (!hasActiveRecorder) {
                        beginCommandBuffer()
                        hasActiveRecorder = true
                    }
                    recordImageUpload(task, size)
                    recordedTransfers++
                }

                is FenceTransferTask -> {
                    // With nothing recorded, an empty command buffer is still begun so there is a
                    // submit that signals the caller's fence.
                    if (!hasActiveRecorder) {
                        beginCommandBuffer()
                    }
                    flushRecordedCommands(task.fence())
                    hasActiveRecorder = false
                    recordedTransfers = 0
                }

                is FlushTransferTask -> {
                    if (hasActiveRecorder) {
                        flushRecordedCommands(0L)
                        hasActiveRecorder = false
                        recordedTransfers = 0
                    }
                    // By this point every earlier task has been submitted and waited on, so
                    // completion of the sequence is reported only after its work has finished.
                    TransferManager.markCompleted(task.sequence)
                    task.latch.countDown()
                }
            }

            // Caps one submit at 2048 recorded transfers even when the queue keeps supplying work.
            if (hasActiveRecorder && recordedTransfers >= MAX_BATCH_TRANSFERS) {
                flushRecordedCommands(0L)
                hasActiveRecorder = false
                recordedTransfers = 0
            }

            // Non-blocking, so the batch ends as soon as the queue is empty. Anything still
            // recorded is then submitted below.
            task = queue.poll()
        }

        if (hasActiveRecorder) {
            flushRecordedCommands(0L)
        }
    }

    private fun beginCommandBuffer() {
        // Resetting a single buffer is allowed because the pool was created with
        // ResetCommandBuffer.
        cmd.reset()
        recorder = cmd.begin()
    }

    // End recording and submit batched transfer commands in one queue submit.
    private fun flushRecordedCommands(signalFence: Long) {
        val currentRecorder = recorder

        currentRecorder.end()
        submitAndWait(signalFence)
        // Resetting is allowed only after the wait above, once the buffer is no longer pending
        // execution.
        cmd.reset()
        stagingOffset = 0
    }

    // Submit to the transfer queue and wait for completion.
    private fun submitAndWait(signalFence: Long) {
        // A caller-supplied fence replaces the internal one. The caller's fence is never reset
        // here, so resetting it for reuse is left to the caller.
        val effectiveFence = if (signalFence != 0L) signalFence else submitFence

        MemoryStack.stackPush().use { stack ->
            val submit = VkSubmitInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cmd.handle))

            val queueHandle = RawHandles.vkQueue(DeviceManager.transferGraphiteQueue.apiQueue)
            // Vulkan requires external synchronization of a VkQueue for submits, so this lock is
            // keyed by the raw queue handle, which other submitters share.
            GraphiteQueue.withQueueLock(queueHandle.address()) {
                checkVulkanResult(
                    VK10.vkQueueSubmit(
                        queueHandle,
                        submit,
                        effectiveFence
                    ), "Submitting queue"
                )
            }
        }

        // Blocks the worker until the GPU finishes. Only then may the command buffer be reset and
        // staging memory rewritten from offset 0.
        checkVulkanResult(
            VK10.vkWaitForFences(
                RawHandles.vkDevice(device),
                effectiveFence,
                true,
                Long.MAX_VALUE
            ), "Waiting for fences"
        )
        // vkQueueSubmit requires an unsignalled fence. The internal fence is reset after every
        // wait so the next batch can submit with it again.
        if (effectiveFence == submitFence) {
            checkVulkanResult(
                VK10.vkResetFences(
                    RawHandles.vkDevice(
                        device
                    ), submitFence
                ), "Resetting fences"
            )
        }
    }

    // Record buffer copy into batch.
    private fun recordBufferCopy(task: BufferTransferTask) {
        MemoryStack.stackPush().use { stack ->
            val region = VkBufferCopy.calloc(1, stack)
                .size(task.size())
                .srcOffset(task.srcOffset())
                .dstOffset(task.dstOffset())
            VK10.vkCmdCopyBuffer(cmd.handle, task.srcBuffer(), task.dstBuffer(), region)
        }
    }

    // Image upload with layout transitions.
    private fun recordImageUpload(task: ImageTransferTask, size: Int) {
        MemoryStack.stackPush().use { stack ->
            val staging = mappedStaging!!

            // slice(index, length) is an independent view limited to this image's bytes, so
            // writing it leaves mappedStaging's own position untouched.
            val dst = staging.slice(stagingOffset.toInt(), size)
            writeArgbPixelsAsBgra(dst, task.pixels())

            // Barrier -> transfer destination
            val vkCmd = cmd.handle
            // The transition covers mip levels 0 to mipLevels-1 and layers 0 to layers-1, while
            // the copy writes only one mip level and one layer. All of them leave this upload in
            // SHADER_READ_ONLY_OPTIMAL.
            val barrier = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(task.oldLayout())
                .newLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                .srcAccessMask(accessForLayout(task.oldLayout()))
                .dstAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                .image(task.image())
                .subresourceRange {
                    it.aspectMask(task.aspectMask())
                        .baseMipLevel(0)
                        .levelCount(task.mipLevels())
                        .baseArrayLayer(0)
                        .layerCount(task.layers())
                }

            VK10.vkCmdPipelineBarrier(
                vkCmd,
                stageForLayout(task.oldLayout()),
                VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                0,
                null,
                null,
                barrier
            )

            // Copy staging -> image.
            val region = VkBufferImageCopy.calloc(1, stack)
                .bufferOffset(stagingOffset)
                .bufferRowLength(0)
                .bufferImageHeight(0)
                .imageSubresource {
                    it.aspectMask(task.aspectMask())
                        .mipLevel(task.mipLevel())
                        .baseArrayLayer(task.layer())
                        .layerCount(1)
                }
                .imageOffset { it.x(task.xOffset()).y(task.yOffset()).z(0) }
                .imageExtent { it.width(task.width()).height(task.height()).depth(1) }
            // A row length and image height of 0 mean the staged pixels are tightly packed at
            // width x height.
            VK10.vkCmdCopyBufferToImage(
                vkCmd,
                stagingBuffer,
                task.image(),
                VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                region
            )

            // Barrier -> final
            barrier.oldLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
            // The final layout is always shader-read-only for the fragment stage, whatever layout
            // the image started in.
            barrier.newLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
            barrier.srcAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
            barrier.dstAccessMask(VK10.VK_ACCESS_SHADER_READ_BIT)
            VK10.vkCmdPipelineBarrier(
                vkCmd,
                VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                0, null, null, barrier
            )

            // Every size is a multiple of 4, so each later bufferOffset stays 4-byte aligned as
            // image copies require.
            stagingOffset += size
        }
    }

    private fun createSubmitFence() {
        MemoryStack.stackPush().use { stack ->
            val info = VkFenceCreateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_FENCE_CREATE_INFO)
            val pFence = stack.mallocLong(1)
            checkVulkanResult(
                VK10.vkCreateFence(
                    RawHandles.vkDevice(
                        device
                    ), info, null, pFence
                ), "Creating fence"
            )
            // Created without the signalled flag, as the first vkQueueSubmit requires.
            submitFence = pFence[0]
        }
    }

    private fun createStagingBuffer() {
        MemoryStack.stackPush().use { stack ->
            val bufferInfo = VkBufferCreateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO)
                .size(STAGING_SIZE)
                .usage(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE)
            val pBuffer = stack.mallocLong(1)
            checkVulkanResult(
                VK10.vkCreateBuffer(
                    RawHandles.vkDevice(device),
                    bufferInfo,
                    null,
                    pBuffer
                ), "Creating staging buffer"
            )
            stagingBuffer = pBuffer[0]

            val memReq = VkMemoryRequirements.malloc(stack)
            VK10.vkGetBufferMemoryRequirements(
                RawHandles.vkDevice(device),
                stagingBuffer,
                memReq
            )
            // HostCoherent makes CPU writes through the mapping visible to the device without
            // vkFlushMappedMemoryRanges.
            val memoryType = device.findMemoryType(
                memReq.memoryTypeBits(),
                MemoryPropertyFlags.HostVisible + MemoryPropertyFlags.HostCoherent
            )

            // The allocation may be larger than STAGING_SIZE, but only the first 64 MiB are mapped
            // and used.
            val allocInfo = VkMemoryAllocateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                .allocationSize(memReq.size())
                .memoryTypeIndex(memoryType)
            val pMemory = stack.mallocLong(1)
            checkVulkanResult(
                VK10.vkAllocateMemory(
                    RawHandles.vkDevice(
                        device
                    ), allocInfo, null, pMemory
                ), "Allocating memory"
            )
            stagingMemory = pMemory[0]

            checkVulkanResult(
                VK10.vkBindBufferMemory(
                    RawHandles.vkDevice(device),
                    stagingBuffer,
                    stagingMemory,
                    0
                ), "Binding buffer memory"
            )
            val pPtr = stack.mallocPointer(1)
            checkVulkanResult(
                VK10.vkMapMemory(
                    RawHandles.vkDevice(device),
                    stagingMemory,
                    0,
                    STAGING_SIZE,
                    0,
                    pPtr
                ), "Map memory"
            )
            // The whole 64 MiB (67,108,864 bytes) stays mapped for the worker's lifetime, and
            // every upload writes into this view.
            mappedStaging = pPtr.getByteBuffer(0, STAGING_SIZE.toInt()).order(ByteOrder.nativeOrder())
        }
    }
}
