package gg.quavitia.graphite.async

import java.util.concurrent.CountDownLatch

interface TransferTask {
    /**
     * The latch is compared by reference, so two flush tasks with the same sequence but different
     * latches are unequal.
     */
    data class FlushTransferTask(
        val sequence: Long,
        val latch: CountDownLatch
    ) : TransferTask

    @JvmRecord
    data class FenceTransferTask(val fence: Long) : TransferTask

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
        val pixels: IntArray?,
    ) : TransferTask {
        // Compares pixel arrays by content rather than by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ImageTransferTask

            if (image != other.image) return false
            if (mipLevel != other.mipLevel) return false
            if (mipLevels != other.mipLevels) return false
            if (layer != other.layer) return false
            if (layers != other.layers) return false
            if (aspectMask != other.aspectMask) return false
            if (oldLayout != other.oldLayout) return false
            if (xOffset != other.xOffset) return false
            if (yOffset != other.yOffset) return false
            if (width != other.width) return false
            if (height != other.height) return false
            // Two null pixel arrays count as equal; a null array never equals a non-null one, even
            // an empty one.
            if (!pixels.contentEquals(other.pixels)) return false

            return true
        }

        override fun hashCode(): Int {
            // The Long handle is folded to an Int through hashCode, while the Int fields are mixed
            // in directly.
            var result = image.hashCode()
            result = 31 * result + mipLevel
            result = 31 * result + mipLevels
            result = 31 * result + layer
            result = 31 * result + layers
            result = 31 * result + aspectMask
            result = 31 * result + oldLayout
            result = 31 * result + xOffset
            result = 31 * result + yOffset
            result = 31 * result + width
            result = 31 * result + height
            // Uses the same content-based view as equals, so equal tasks hash alike; a null array
            // adds 0.
            result = 31 * result + (pixels?.contentHashCode() ?: 0)
            return result
        }
    }
}
