package gg.quavitia.graphite.async

import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

/**
 * Every entry taken from the queue is one of these three kinds.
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
     */
    data class FlushTransferTask(
        val sequence: Long,
        val latch: CountDownLatch,
        val waitForGpu: Boolean,
    ) : TransferTask
}
