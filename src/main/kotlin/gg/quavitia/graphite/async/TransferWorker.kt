/*
 * Runs a background daemon thread that drains TransferManager.tasks and records buffer copies and
 * staged image uploads into one reusable primary command buffer, which it submits to the worker
 * transfer queue in batches. Tasks are handled in queue order. Buffer tasks and small image tasks
 * accumulate in the open recording until the staging area or the batch-count cap would overflow.
 * Fence tasks submit and block until their fence signals, and flush tasks submit, optionally wait,
 * then mark a sequence completed and release a latch. The single submitFence, with the pendingWait
 * flag, guards reuse of the command buffer and the 64 MiB host-visible staging buffer, so every
 * new recording first waits for the previous submit. On a dedicated transfer queue each submit
 * also waits on the frame timeline and signals a rising value on batchTimeline, which other
 * threads read through lastSubmittedBatchValue.
 */
package gg.quavitia.graphite.async

import gg.quavitia.graphite.async.TransferTask.BufferTransferTask
import gg.quavitia.graphite.async.TransferTask.FenceTransferTask
import gg.quavitia.graphite.async.TransferTask.FlushTransferTask
import gg.quavitia.graphite.async.TransferTask.ImageTransferTask
import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.queue.GraphiteQueue
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.flags.CommandPoolFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import org.apache.logging.log4j.LogManager
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.memAddress0
import org.lwjgl.system.MemoryUtil.memCopy
import org.lwjgl.system.MemoryUtil.memFree
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK12.VK_STRUCTURE_TYPE_TIMELINE_SEMAPHORE_SUBMIT_INFO
import org.lwjgl.vulkan.VkBufferCopy
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkBufferImageCopy
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkMemoryAllocateInfo
import org.lwjgl.vulkan.VkMemoryBarrier
import org.lwjgl.vulkan.VkMemoryRequirements
import org.lwjgl.vulkan.VkSubmitInfo
import org.lwjgl.vulkan.VkTimelineSemaphoreSubmitInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue

/**
 * A daemon thread, so it does not keep the JVM alive; the staging buffer and fence are built in
 * the constructor, before the thread is started.
 */
class TransferWorker : Thread("Graphite-Transfer-Worker") {
    private val logger = LogManager.getLogger("Transfer/Worker")

    /**
     * Read once at construction; it selects timeline-semaphore synchronization with the frame when
     * true, and end-of-batch memory barriers toward graphics and shader stages when false.
     */
    private val dedicatedQueue = DeviceManager.hasDedicatedTransferQueue()

    /**
     * Created on the worker transfer queue's family so cmd can be submitted there;
     * resetCommandBuffer is what allows the repeated cmd.reset() calls on this single buffer.
     */
    private val transferPool: CommandPool =
        device.createCommandPool(
            DeviceManager.workerTransferQueue.familyIndex,
            CommandPoolFlags.resetCommandBuffer + CommandPoolFlags.transient,
        )
    /**
     * The only command buffer the worker records into; it is reset and re-recorded only after the
     * fence of its last submit has been waited on, either by reclaimInFlight or by the synchronous
     * paths.
     */
    private val cmd: CommandBuffer = transferPool.allocatePrimary()
    /**
     * Assigned by each cmd.begin(); end() is called on it exactly once per recording, just before
     * that recording is submitted.
     */
    private lateinit var recorder: CommandRecorder

    /**
     * Raw Vulkan handles for the staging buffer and its memory; they stay zero only until init
     * runs createStagingBuffer.
     */
    private var stagingBuffer = 0L
    private var stagingMemory = 0L
    /**
     * Persistent mapping of the whole staging memory; small images are copied into it at
     * stagingOffset, and oversized strips are copied at offset 0.
     */
    private var mappedStaging: ByteBuffer? = null
    /**
     * Created unsignaled; after every submit that uses it, it is waited on and reset before it is
     * used again.
     */
    private var submitFence = 0L
    /**
     * Next free byte in staging for the open recording; it goes back to 0 only when a recording
     * starts or finishes synchronously, because copies already recorded still read the bytes
     * behind it until their submit completes.
     */
    private var stagingOffset = 0L

    /**
     * Public so other code can wait for transfers to finish; it starts at 0, and every
     * dedicated-queue submit signals the next higher value on it.
     */
    val batchTimeline = device.createTimelineSemaphore(0L)
    /**
     * Touched only by the worker thread, so it needs no synchronization.
     */
    private var nextBatchValue = 0L

    /**
     * Volatile because other threads read it through lastSubmittedBatchValue(); the worker writes
     * it only after the queue submit call has returned.
     */
    @Volatile
    private var lastSubmittedBatchValue = 0L

    /**
     * True while submitFence covers a submit that has not been waited on; reclaimInFlight clears
     * it, and submitRecordedCommands sets it.
     */
    private var pendingWait = false

    init {
        isDaemon = true
        createStagingBuffer()
        createSubmitFence()
    }

    fun lastSubmittedBatchValue(): Long = lastSubmittedBatchValue

    /**
     * Blocks on take() for the first task of each drain. A failure inside a drain is logged and
     * the loop goes on with the next take. An interrupt while blocked ends the thread.
     */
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
            // Catching InterruptedException clears the interrupt flag, so it is set again for any
            // code that checks it after run returns.
            currentThread().interrupt()
        }
    }

    // Drain queue and batch commands
    private fun processTasks(queue: BlockingQueue<TransferTask>, firstTask: TransferTask) {
        // recording tells whether cmd is currently between begin and end; recordedTransfers counts
        // copies toward the MAX_BATCH_TRANSFERS cap.
        var recording = false
        var recordedTransfers = 0

        fun reset() {
            recording = false
            recordedTransfers = 0
        }

        var task: TransferTask? = firstTask
        while (task != null) {
            when (task) {
                is BufferTransferTask -> {
                    if (!recording) {
                        beginCommandBuffer()
                        recording = true
                    }
                    recordBufferCopy(task)
                    recordedTransfers++
                }

                is ImageTransferTask -> {
                    // byteCount is the number of pixel bytes copied into staging; it decides
                    // between the batched path and the strip-by-strip path.
                    val transferSize = task.byteCount

                    // The image cannot fit even an empty staging area, for example 128 MiB against
                    // 64 MiB. Because recordOversizedImageUpload re-records cmd itself, any open
                    // batch is submitted first.
                    if (transferSize > STAGING_SIZE) {
                        if (recording) {
                            submitRecordedCommands()
                            reset()
                        }

                        recordOversizedImageUpload(task)
                    } else {
                        // Example: stagingOffset at 60 MiB and an 8 MiB image gives 68 MiB, which
                        // is over 64 MiB. The batch is submitted, and the image starts a new
                        // recording at offset 0 once beginCommandBuffer has waited for that
                        // submit.
                        if (recording && stagingOffset + transferSize > STAGING_SIZE) {
                            submitRecordedCommands()
                            reset()
                        }
                        if (!recording) {
                            beginCommandBuffer()
                            recording = true
                        }
                        recordImageUpload(task, transferSize)
                        recordedTransfers++
                    }
                }

                is FenceTransferTask -> {
                    // A fence task is submitted even when nothing was recorded, using an empty
                    // command buffer opened here, so the caller's fence still signals. recording
                    // is not set here, but reset() below clears the state in either case.
                    if (!recording) {
                        beginCommandBuffer()
                    }
                    // Blocks the worker until the fence signals, so tasks behind this one wait for
                    // the GPU work before it.
                    flushRecordedCommands(task.fence)
                    reset()
                }

                is FlushTransferTask -> {
                    // Everything queued before the flush is submitted. With waitForGpu the worker
                    // also blocks until that submit completes; otherwise the sequence is marked
                    // completed once the work has only been submitted.
                    if (recording) {
                        submitRecordedCommands()
                        reset()
                    }

                    if (task.waitForGpu) {
                        reclaimInFlight()
                    }
                    TransferManager.markCompleted(task.sequence)
                    task.latch.countDown()
                }
            }

            // After 2048 recorded copies the batch is submitted; the next transfer task opens a
            // fresh recording, which first waits for this one.
            if (recording && recordedTransfers >= MAX_BATCH_TRANSFERS) {
                submitRecordedCommands()
                reset()
            }

            // poll() returns null when the queue is empty, which ends the drain without blocking.
            task = queue.poll()
        }

        if (recording) {
            submitRecordedCommands()
        }
    }

    /**
     * The previous submit must finish before cmd is reset and staging is overwritten from offset
     * 0, because the GPU may still be executing that buffer and reading that staging.
     */
    private fun beginCommandBuffer() {
        reclaimInFlight()
        cmd.reset()
        stagingOffset = 0L
        recorder = cmd.begin()
    }

    private fun reclaimInFlight() {
        // Does nothing when no submit is outstanding; otherwise it waits with no timeout, then
        // resets the fence so the next submit can signal it again.
        if (!pendingWait) return
        checkVulkanResult(vkWaitForFences(RawHandles.vkDevice(device), submitFence, true, Long.MAX_VALUE), "Waiting for transfer fence")
        checkVulkanResult(vkResetFences(RawHandles.vkDevice(device), submitFence), "Resetting transfer fence")
        pendingWait = false
    }

    /**
     * Does not wait; setting pendingWait makes the next beginCommandBuffer, reclaimInFlight or
     * flush wait on submitFence before cmd or staging is reused.
     */
    private fun submitRecordedCommands() {
        if (!dedicatedQueue) recordBatchVisibilityBarrier()
        recorder.end()
        submitBatch(submitFence)
        pendingWait = true
    }

    // End recording and submit batched transfer commands in one queue submit.
    private fun flushRecordedCommands(signalFence: Long) {
        if (!dedicatedQueue) recordBatchVisibilityBarrier()
        recorder.end()
        submitAndWait(signalFence)
        cmd.reset()
        stagingOffset = 0
    }

    // Submit to the transfer queue and wait for completion.
    private fun submitAndWait(signalFence: Long) {
        // A zero handle means the task brought no fence, so the worker's own fence is used. A
        // caller's fence is waited on but never reset here, so it is left signaled for its owner.
        val effectiveFence = if (signalFence != 0L) signalFence else submitFence

        submitBatch(effectiveFence)

        checkVulkanResult(
            VK10.vkWaitForFences(
                RawHandles.vkDevice(device),
                effectiveFence,
                true,
                Long.MAX_VALUE
            ), "Waiting for fences"
        )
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

    /**
     * Wraps cmd in one VkSubmitInfo, adding timeline wait and signal semaphores only on a
     * dedicated queue, and has the queue signal signalFence when the work completes.
     */
    private fun submitBatch(signalFence: Long) {
        MemoryStack.stackPush().use { stack ->
            val submit = VkSubmitInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cmd.handle))

            var batchValue = 0L
            if (dedicatedQueue) {
                // Pre-increment makes the first batch signal 1, above the semaphore's initial 0,
                // and keeps the signaled values strictly increasing, as timeline semaphores
                // require.
                batchValue = ++nextBatchValue
                // Wait on the graphics timeline for the last submitted frame before the
                // transfer runs, and signal this batch's value on the transfer timeline.
                val frameWaitValue = FrameManager.lastSubmittedFrameTimelineValue()
                val timelineInfo = VkTimelineSemaphoreSubmitInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_TIMELINE_SEMAPHORE_SUBMIT_INFO)
                    .pWaitSemaphoreValues(stack.longs(frameWaitValue))
                    .pSignalSemaphoreValues(stack.longs(batchValue))
                submit.pNext(timelineInfo)
                    .waitSemaphoreCount(1)
                    .pWaitSemaphores(stack.longs(RawHandles.semaphore(FrameManager.frameTimeline)))
                    .pWaitDstStageMask(stack.ints(VK_PIPELINE_STAGE_TRANSFER_BIT))
                    .pSignalSemaphores(stack.longs(RawHandles.semaphore(batchTimeline)))
            }

            val transferHandle = RawHandles.vkQueue(DeviceManager.workerTransferQueue)
            // Vulkan requires host access to a queue to be externally synchronized, so the submit
            // runs under a lock keyed by the queue handle's address, which covers other threads
            // that submit to the same queue.
            GraphiteQueue.withQueueLock(transferHandle.address()) {
                checkVulkanResult(vkQueueSubmit(transferHandle, submit, signalFence), "Submitting queue")
            }
            // Published only after the vkQueueSubmit call has returned, so readers never see a
            // value that has not been handed to the queue.
            if (dedicatedQueue) lastSubmittedBatchValue = batchValue
        }
    }

    /**
     * Used only without a dedicated queue and recorded last in each batch. It makes this batch's
     * transfer writes visible to index, vertex-attribute, uniform and shader reads in later work
     * on the same queue.
     */
    private fun recordBatchVisibilityBarrier() {
        MemoryStack.stackPush().use { stack ->
            val barrier = VkMemoryBarrier.calloc(1, stack)
                .sType(VK_STRUCTURE_TYPE_MEMORY_BARRIER)
                .srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                .dstAccessMask(VK_ACCESS_INDEX_READ_BIT or VK_ACCESS_VERTEX_ATTRIBUTE_READ_BIT or VK_ACCESS_UNIFORM_READ_BIT or VK_ACCESS_SHADER_READ_BIT)
            vkCmdPipelineBarrier(
                cmd.handle,
                VK_PIPELINE_STAGE_TRANSFER_BIT,
                VK_PIPELINE_STAGE_VERTEX_INPUT_BIT or
                    VK_PIPELINE_STAGE_VERTEX_SHADER_BIT or
                    VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT or
                    VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT,
                0,
                barrier,
                null,
                null,
            )
        }
    }

    // Record buffer copy into batch.
    private fun recordBufferCopy(task: BufferTransferTask) {
        // A single-region copy between raw buffer handles; no barrier is recorded per copy, and
        // any barrier the batch needs is added once when it ends.
        MemoryStack.stackPush().use { stack ->
            val region = VkBufferCopy.calloc(1, stack)
                .size(task.size)
                .srcOffset(task.srcOffset)
                .dstOffset(task.dstOffset)
            VK10.vkCmdCopyBuffer(cmd.handle, task.srcBuffer, task.dstBuffer, region)
        }
    }

    // Image upload with layout transitions.
    private fun recordImageUpload(task: ImageTransferTask, size: Int) {
        // Requires non-null pixels and at least size bytes free in staging past stagingOffset; the
        // caller checks the latter. The pixel buffer is freed as soon as it has been copied, so
        // the task's buffer must not be used after this. The transition barriers cover all mip
        // levels and layers, while the copy writes only task.mipLevel and task.layer.
        MemoryStack.stackPush().use { stack ->
            val src = task.pixels!!
            // Staging memory is host-coherent, so these writes are visible to the device at queue
            // submission without an explicit flush.
            memCopy(memAddress0(src), memAddress0(mappedStaging!!) + stagingOffset, size.toLong())
            memFree(src)

            // Barrier -> transfer destination
            val vkCmd = cmd.handle

            // With a dedicated transfer queue the pre-copy barrier starts at TOP_OF_PIPE with
            // no source access; otherwise it uses the stage and access of the old layout.
            val preSrcStage = if (dedicatedQueue) VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT else stageForLayout(task.oldLayout)
            val preSrcAccess = if (dedicatedQueue) 0 else accessForLayout(task.oldLayout)

            val barrier = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(task.oldLayout)
                .newLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                .srcAccessMask(preSrcAccess)
                .dstAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(task.image)
                .subresourceRange {
                    it.aspectMask(task.aspectMask)
                        .baseMipLevel(0)
                        .levelCount(task.mipLevels)
                        .baseArrayLayer(0)
                        .layerCount(task.layers)
                }

            VK10.vkCmdPipelineBarrier(
                vkCmd,
                preSrcStage,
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
                    it.aspectMask(task.aspectMask)
                        .mipLevel(task.mipLevel)
                        .baseArrayLayer(task.layer)
                        .layerCount(1)
                }
                .imageOffset { it.x(task.xOffset).y(task.yOffset).z(0) }
                .imageExtent { it.width(task.width).height(task.height).depth(1) }
            VK10.vkCmdCopyBufferToImage(
                vkCmd,
                stagingBuffer,
                task.image,
                VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                region
            )

            // Barrier -> final
            barrier.oldLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
            // The final layout is always shader-read-only, whatever layout the image started in.
            barrier.newLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
            barrier.srcAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
            // On a dedicated queue the graphics side is ordered through batchTimeline instead, so
            // this barrier names no destination access and ends at BOTTOM_OF_PIPE.
            barrier.dstAccessMask(if (dedicatedQueue) 0 else VK_ACCESS_SHADER_READ_BIT)
            VK10.vkCmdPipelineBarrier(
                vkCmd,
                VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                if (dedicatedQueue) VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT else VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                0, null, null, barrier
            )

            // The next image starts after this one in staging, at an offset rounded up to 16 bytes,
            // a multiple of 4 and of every texel size, as copies to images require.
            stagingOffset += size
            // Example: offset 0 and a 1000-byte image give 1000, then (1000 + 15) with the low
            // four bits cleared, which is 1008.
            stagingOffset = (stagingOffset + 15) and 15L.inv()
        }
    }

    /**
     * Uploads an image that exceeds staging as horizontal strips of whole rows, each fitting
     * staging at offset 0. Every strip is its own submit and is waited on before the next memCopy
     * overwrites staging. Only the first strip records the transition to TRANSFER_DST and only the
     * last records the one to SHADER_READ_ONLY; a single strip does both. reclaimInFlight first
     * frees cmd and staging from any earlier submit.
     */
    private fun recordOversizedImageUpload(task: TransferTask.ImageTransferTask) {
        reclaimInFlight()
        val src = task.pixels!!
        val srcAddress = memAddress0(src)
        // Assumes byteCount splits evenly into height rows. Example: 4096 by 8192 at 4 bytes per
        // texel is 128 MiB, so 16384 bytes per row, 4096 rows per strip and 2 strips.
        val bytesPerRow = task.byteCount / task.height
        check(bytesPerRow <= STAGING_SIZE) { "A single texture row ($bytesPerRow bytes) exceeds staging capacity ($STAGING_SIZE)." }
        val maxRowsPerStrip = (STAGING_SIZE / bytesPerRow).toInt().coerceAtLeast(1)
        val stagingAddress = memAddress0(mappedStaging!!)

        var rowStart = 0
        while (rowStart < task.height) {
            val rows = minOf(maxRowsPerStrip, task.height - rowStart)
            val stripBytes = rows.toLong() * bytesPerRow
            val isFirst = rowStart == 0
            val isLast = rowStart + rows >= task.height

            cmd.reset()
            recorder = cmd.begin()
            // The source advances by whole rows, while staging is always written from its start
            // because the previous strip has already completed.
            memCopy(srcAddress + rowStart.toLong() * bytesPerRow, stagingAddress, stripBytes)

            MemoryStack.stackPush().use { stack ->
                val vkCmd = cmd.handle
                val barrier = VkImageMemoryBarrier.calloc(1, stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                    .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                    .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                    .image(task.image)

                if (isFirst) {
                    barrier.oldLayout(task.oldLayout)
                        .newLayout(VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                        .srcAccessMask(if (dedicatedQueue) 0 else accessForLayout(task.oldLayout))
                        .dstAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                        .subresourceRange { r ->
                            r.aspectMask(task.aspectMask).baseMipLevel(0).levelCount(task.mipLevels).baseArrayLayer(0)
                                .layerCount(task.layers)
                        }
                    vkCmdPipelineBarrier(
                        vkCmd,
                        if (dedicatedQueue) VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT else stageForLayout(task.oldLayout),
                        VK_PIPELINE_STAGE_TRANSFER_BIT,
                        0,
                        null,
                        null,
                        barrier,
                    )
                }

                val region = VkBufferImageCopy.calloc(1, stack)
                region.bufferOffset(0L)
                    .bufferRowLength(0)
                    .bufferImageHeight(0)
                    .imageSubresource { s ->
                        s.aspectMask(task.aspectMask).mipLevel(task.mipLevel).baseArrayLayer(task.layer).layerCount(1)
                    }
                    .imageOffset { o -> o.x(task.xOffset).y(task.yOffset + rowStart).z(0) }
                    .imageExtent { e -> e.width(task.width).height(rows).depth(1) }
                vkCmdCopyBufferToImage(vkCmd, stagingBuffer, task.image, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region)

                if (isLast) {
                    barrier.oldLayout(VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                        .newLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                        .srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                        .dstAccessMask(if (dedicatedQueue) 0 else VK_ACCESS_SHADER_READ_BIT)
                        .subresourceRange { r ->
                            r.aspectMask(task.aspectMask).baseMipLevel(0).levelCount(task.mipLevels).baseArrayLayer(0)
                                .layerCount(task.layers)
                        }
                    vkCmdPipelineBarrier(
                        vkCmd,
                        VK_PIPELINE_STAGE_TRANSFER_BIT,
                        if (dedicatedQueue) VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT else VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                        0,
                        null,
                        null,
                        barrier,
                    )
                }
            }

            recorder.end()
            submitBatch(submitFence)
            // Waiting and resetting per strip keeps the next strip's memCopy off staging bytes the
            // GPU might still read; pendingWait stays false afterwards.
            checkVulkanResult(vkWaitForFences(RawHandles.vkDevice(device), submitFence, true, Long.MAX_VALUE), "Waiting for oversized image strip fence")
            checkVulkanResult(vkResetFences(RawHandles.vkDevice(device), submitFence), "Resetting transfer fence")
            rowStart += rows
        }
        // The pixels are freed only after the last strip has been copied and completed.
        memFree(src)
    }

    /**
     * Created with no flags, so the fence starts unsignaled and the first wait on it happens only
     * after a submit.
     */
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
            submitFence = pFence[0]
        }
    }

    /**
     * Builds a 64 MiB transfer-source buffer in host-visible, host-coherent memory and maps it
     * once for the worker's lifetime. Any failing Vulkan call goes through checkVulkanResult with
     * its own message.
     */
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
            val memoryType = device.findMemoryType(
                memReq.memoryTypeBits(),
                MemoryPropertyFlags.hostVisible + MemoryPropertyFlags.hostCoherent
            )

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
            // The byte buffer is used only for its address in memCopy; 64 MiB fits the Int length
            // it requires.
            mappedStaging = pPtr.getByteBuffer(0, STAGING_SIZE.toInt()).order(ByteOrder.nativeOrder())
        }
    }

    companion object {
        /**
         * 67,108,864 bytes; this bounds both the staging used by one batch and the size of each
         * oversized strip.
         */
        private const val STAGING_SIZE = 64L * 1024L * 1024L
        /**
         * The most copies recorded into one batch before it is submitted and a new one is started.
         */
        private const val MAX_BATCH_TRANSFERS = 2048

        /**
         * Gives the pipeline stage that last used an image in its old layout, used as the source
         * stage of the pre-copy barrier on a shared queue; any layout not listed falls back to
         * TOP_OF_PIPE.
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

        /**
         * Gives the access types tied to an image's old layout, used as the pre-copy barrier's
         * source access on a shared queue; UNDEFINED and any layout not listed give 0.
         */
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
    }
}
