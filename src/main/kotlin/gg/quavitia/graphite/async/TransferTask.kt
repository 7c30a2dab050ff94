package gg.quavitia.graphite.async

import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

/**
 * Every entry taken from the queue is one of these four kinds.
 */
sealed interface TransferTask {
    @JvmRecord
    data class BufferTransferTask(
        val srcBuffer: Long,
        val dstBuffer: Long,
        val size: Long,
        val srcOffset: Long,
        val dstOffset: Long,
    ) : TransferTask

    /**
     * Image transfer request.
     *
     * @property image Vulkan VkImage handle.
     * @property mipLevel Target mip level.
     * @property mipLevels Number of mip levels.
     * @property layer Target array layer.
     * @property layers Number of array layers.
     * @property aspectMask Vulkan image aspect mask, e.g. VK_IMAGE_ASPECT_COLOR_BIT.
     * @property oldLayout Current image layout.
     * @property pixels Pixel data, or null.
     */
    @JvmRecord
    data class ImageTransferTask(
        val image: Long,
        val mipLevel: Int,
        val mipLevels: Int,
        val layer: Int,
        val layers: Int,
        val aspectMask: Int,
        val oldLayout: Int,
        val xOffset: Int,
        val yOffset: Int,
        val width: Int,
        val height: Int,
        val byteCount: Int,
        val pixels: ByteBuffer?,
    ) : TransferTask

    /**
     * Sequence is the submitted count when queued; every task it counts is ahead in the queue.
     *
     * The latch is compared by reference, so two flush tasks with the same sequence but different
     * latches are unequal.
     */
    data class FlushTransferTask(
        val sequence: Long,
        val latch: CountDownLatch,
        val waitForGpu: Boolean,
    ) : TransferTask

    @JvmRecord
    data class FenceTransferTask(val fence: Long) : TransferTask
}
