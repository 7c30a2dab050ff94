package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.async.TransferManager
import gg.quavitia.graphite.async.TransferTask
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.copyBufferToImage
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.enum_.SharingMode
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.BufferUsage
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.geometry.Offset3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.BufferImageCopy
import net.prismclient.vulkan.api.types.transfer.ImageSubresourceLayers
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkImageMemoryBarrier

class GraphiteImage private constructor(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val layers: Int,
    @JvmField val mipLevels: Int,
    @JvmField val format: Int,
    @JvmField val usage: Int,
    private val image: Image,
    private val memory: DeviceMemory,
    private val view: ImageView,
    private var sampler: Sampler,
) : AutoCloseable {
    /**
     * Starts Undefined for a new image. It is written by both barrier paths and by the async
     * upload, and is read when deciding whether a barrier is needed.
     */
    @Volatile
    var currentLayout: Int = VK_IMAGE_LAYOUT_UNDEFINED
        private set

    val imageView: Long get() = RawHandles.imageView(view)
    fun getSampler(): Long = RawHandles.sampler(sampler)

    fun descriptorImageView(): ImageView = view
    fun descriptorSampler(): Sampler = sampler

    fun updateTextureSampler(maxLod: Int, flags: Byte) {
        // The old sampler is replaced and not closed here.
        sampler = SamplerManager.getTextureSampler(maxLod, flags)
    }

    // Sampler flag bits: 0x01 clamp, 0x02 linear filtering, 0x04 mipmapping, 0x08 linear mip filtering.
    fun updateTextureSampler(blur: Boolean, clamp: Boolean, mipmap: Boolean) {
        var flags: Byte = 0
        if (blur) flags = (flags.toInt() or 0x02).toByte()
        if (clamp) flags = (flags.toInt() or 0x01).toByte()
        if (mipmap) {
            flags = (flags.toInt() or 0x04).toByte()
            if (blur) flags = (flags.toInt() or 0x08).toByte()
        }
        // maxLod is the highest mip index, so 5 mip levels give 4. Linear mip filtering (0x08) is
        // set only when both mipmap and blur are true.
        updateTextureSampler(mipLevels - 1, flags)
    }

    fun readOnlyLayout() {
        // Skipping an already shader-read image avoids recording a redundant barrier.
        if (currentLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL) return
        transitionTo(
            activeRecorder(),
            ImageLayout.ShaderReadOnlyOptimal,
            PipelineStageMask.fragmentShader,
            AccessMask.shaderRead,
        )
    }

    fun readOnlyLayout(stack: MemoryStack, commandBuffer: VkCommandBuffer?) {
        // With a null command buffer this is a no-op and the layout is left as it is.
        if (commandBuffer == null || currentLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL) return
        transitionLayout(
            stack,
            commandBuffer,
            this,
            currentLayout,
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
            sourceStageBits(currentLayout),
            sourceAccessBits(currentLayout),
            VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
            VK_ACCESS_SHADER_READ_BIT,
        )
    }

    fun uploadSubTextureAsync(
        layer: Int,
        mipLevel: Int,
        uploadWidth: Int,
        uploadHeight: Int,
        xOffset: Int,
        yOffset: Int,
        unpackSkipRows: Int,
        unpackSkipPixels: Int,
        unpackRowLength: Int,
        source: ByteBuffer,
    ) {
        require(layer in 0..<layers) { "layer $layer outside [0, $layers)." }
        require(mipLevel in 0..<mipLevels) { "mipLevel $mipLevel outside [0, $mipLevels)." }
        require(uploadWidth > 0 && uploadHeight > 0) { "Upload dimensions must be positive." }
        val bytesPerPixel = bytesPerPixel(format)
        val rowLength = if (unpackRowLength > 0) unpackRowLength else uploadWidth
        // For example, skipRows 2, skipPixels 3, rowLength 16 and 4 bytes per pixel start
        // (2*16+3)*4 = 140 bytes in.
        val sourceByteOffset = (unpackSkipRows * rowLength + unpackSkipPixels) * bytesPerPixel
        val byteCount = rowLength * uploadHeight * bytesPerPixel
        val lwjglSource = source.duplicate()
        // Position and limit are both clamped to the source limit, so an oversized region shortens
        // the slice instead of throwing.
        lwjglSource.position((lwjglSource.position() + sourceByteOffset).coerceAtMost(lwjglSource.limit()))
        lwjglSource.limit((lwjglSource.position() + byteCount).coerceAtMost(lwjglSource.limit()))
        val tightRegionBytes = lwjglSource.slice()

        // Pack BGRA source bytes into ARGB ints for the transfer task.
        val pixels = IntArray(uploadWidth * uploadHeight)
        // Indices are absolute in source, counted from 0 and not from its position. Each pixel
        // reads four bytes in B, G, R, A order, so bytes 0x10, 0x20, 0x30, 0xFF pack to
        // 0xFF302010.
        for (y in 0 until uploadHeight) {
            val srcRowOffset = ((y + unpackSkipRows) * rowLength + unpackSkipPixels) * bytesPerPixel
            for (x in 0 until uploadWidth) {
                val index = srcRowOffset + x * bytesPerPixel
                val b = source.get(index).toInt() and 0xff
                val g = source.get(index + 1).toInt() and 0xff
                val r = source.get(index + 2).toInt() and 0xff
                val a = source.get(index + 3).toInt() and 0xff
                pixels[y * uploadWidth + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        TransferManager.submit(
            TransferTask.ImageTransferTask(
                RawHandles.image(image),
                mipLevel,
                mipLevels,
                layer,
                layers,
                aspectBitsForFormat(format),
                currentLayout,
                xOffset,
                yOffset,
                uploadWidth,
                uploadHeight,
                pixels,
            )
        )
        // The layout is recorded as shader-read once the task is queued, before the transfer has
        // run. The task is given the previous layout as its starting point.
        currentLayout = VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
    }

    fun uploadSubTextureAsync(
        mipLevel: Int,
        uploadWidth: Int,
        uploadHeight: Int,
        xOffset: Int,
        yOffset: Int,
        unpackSkipRows: Int,
        unpackSkipPixels: Int,
        unpackRowLength: Int,
        source: ByteBuffer,
    ) = uploadSubTextureAsync(0, mipLevel, uploadWidth, uploadHeight, xOffset, yOffset, unpackSkipRows, unpackSkipPixels, unpackRowLength, source)

    fun uploadSubTextureImmediate(
        layer: Int,
        mipLevel: Int,
        uploadWidth: Int,
        uploadHeight: Int,
        xOffset: Int,
        yOffset: Int,
        unpackSkipRows: Int,
        unpackSkipPixels: Int,
        unpackRowLength: Int,
        source: ByteBuffer,
    ) {
        require(layer in 0..<layers) { "layer $layer outside [0, $layers)." }
        require(mipLevel in 0..<mipLevels) { "mipLevel $mipLevel outside [0, $mipLevels)." }
        require(uploadWidth > 0 && uploadHeight > 0) { "Upload dimensions must be positive." }
        val bytesPerPixel = bytesPerPixel(format)
        val rowLength = if (unpackRowLength > 0) unpackRowLength else uploadWidth
        val tightRowBytes = uploadWidth * bytesPerPixel
        val tightBytes = tightRowBytes * uploadHeight
        val tightSource = MemoryUtil.memAlloc(tightBytes)
        try {
            val input = source.duplicate()
            val inputOffset = input.position()
            val inputLimit = input.limit()
            // The check stops at the end of the last row's pixels, not the full row length, so the
            // last row needs no padding. For example, skipRows 1, skipPixels 2, rowLength 10,
            // width 4, height 3 and 4 bytes per pixel need ((1+3-1)*10+2+4)*4 = 144 bytes past
            // position.
            val requiredEnd =
                inputOffset + ((unpackSkipRows + uploadHeight - 1) * rowLength + unpackSkipPixels + uploadWidth) * bytesPerPixel
            require(requiredEnd <= inputLimit) {
                "Texture upload source buffer is smaller than the requested upload region."
            }
            for (row in 0 until uploadHeight) {
                val srcOffset =
                    inputOffset + ((unpackSkipRows + row) * rowLength + unpackSkipPixels) * bytesPerPixel
                // Restore the full limit before moving position, because Buffer.position throws
                // when the new position is past the current limit. Then cap the limit so put
                // copies exactly one tight row.
                input.limit(inputLimit)
                input.position(srcOffset)
                input.limit(srcOffset + tightRowBytes)
                tightSource.put(input)
            }
            // Sets position to 0 and limit to the bytes written, so upload reads the packed rows
            // from the start.
            tightSource.flip()
            val staging = GpuBuffer(BufferUsage.transferSource, tightBytes)
            staging.upload(tightSource, tightBytes)
            // Read before activeRecorder, which may end the main rendering pass.
            val wasRecording = FrameManager.isRecording()
            val recorder = activeRecorder()
            transitionTo(
                recorder,
                ImageLayout.TransferDestinationOptimal,
                PipelineStageMask.transfer,
                AccessMask.transferWrite,
            )
            recorder.copyBufferToImage(
                staging.handle,
                image,
                ImageLayout.TransferDestinationOptimal,
                listOf(
                    BufferImageCopy(
                        imageSubresource = ImageSubresourceLayers(
                            aspectMask = aspectMask(),
                            mipLevel = mipLevel,
                            baseArrayLayer = layer,
                        ),
                        imageOffset = Offset3D(xOffset, yOffset, 0),
                        imageExtent = Extent3D(uploadWidth, uploadHeight, 1),
                    ),
                ),
            )
            // Without the sampled usage bit the image stays in TransferDestinationOptimal after
            // the copy.
            if (usage and VK_IMAGE_USAGE_SAMPLED_BIT != 0) {
                transitionTo(
                    recorder,
                    ImageLayout.ShaderReadOnlyOptimal,
                    PipelineStageMask.fragmentShader,
                    AccessMask.shaderRead,
                )
            }
            // The staging buffer must outlive the copy, so it is never closed here. During a frame
            // it is released through the frame, otherwise it is queued and the commands are
            // submitted and waited on.
            if (wasRecording) FrameManager.deferUploadRelease(staging)
            else {
                registerPendingUpload(staging)
                ImmediateCommandBuffers.submitCommandsAndWait()
            }
        } finally {
            MemoryUtil.memFree(tightSource)
        }
    }

    fun uploadSubTextureImmediate(
        mipLevel: Int,
        uploadWidth: Int,
        uploadHeight: Int,
        xOffset: Int,
        yOffset: Int,
        unpackSkipRows: Int,
        unpackSkipPixels: Int,
        unpackRowLength: Int,
        source: ByteBuffer,
    ) = uploadSubTextureImmediate(0, mipLevel, uploadWidth, uploadHeight, xOffset, yOffset, unpackSkipRows, unpackSkipPixels, unpackRowLength, source)

    /**
     * One barrier covers every mip level and layer, so currentLayout tracks the whole image as a
     * single layout. Source stage and access come from the old layout, and a matching layout
     * records nothing.
     */
    internal fun transitionTo(
        recorder: CommandRecorder,
        newLayout: ImageLayout,
        destinationStage: PipelineStageMask,
        destinationAccess: AccessMask,
    ) {
        if (currentLayout == newLayout.toVkLayout()) return
        recorder.pipelineBarrier(
            listOf(
                ImageBarrier(
                    image = image,
                    oldLayout = layoutFromVk(currentLayout),
                    newLayout = newLayout,
                    sourceStage = sourceStage(currentLayout),
                    destinationStage = destinationStage,
                    sourceAccess = sourceAccess(currentLayout),
                    destinationAccess = destinationAccess,
                    subresourceRange = subresourceRange(),
                )
            ),
        )
        currentLayout = newLayout.toVkLayout()
    }

    fun free() = close()

    /**
     * The view goes first because it refers to the image, and the image goes before the memory
     * bound to it. The sampler comes from SamplerManager and is not closed here.
     */
    override fun close() {
        view.close()
        image.close()
        memory.close()
    }

    internal fun apiImage(): Image = image

    /**
     * Each mip halves the size and is floored at 1. For example, width 100 at mip 3 gives 12, and
     * width 5 at mip 3 gives 1.
     */
    internal fun byteSize(mipLevel: Int = 0): Int {
        val mipWidth = (width shr mipLevel).coerceAtLeast(1)
        val mipHeight = (height shr mipLevel).coerceAtLeast(1)
        return mipWidth * mipHeight * bytesPerPixel(format)
    }

    private fun subresourceRange(): ImageSubresourceRange = ImageSubresourceRange(
        aspectMask = aspectMask(),
        mipLevelCount = mipLevels,
        arrayLayerCount = layers,
    )

    /**
     * Combined depth-stencil formats need both aspects in barriers and copies. Colour formats use
     * only the colour aspect.
     */
    private fun aspectMask(): ImageAspect = if (isDepthFormat(format)) {
        if (hasStencil(format)) ImageAspect.depth + ImageAspect.stencil else ImageAspect.depth
    } else {
        ImageAspect.color
    }

    class Builder(
        private val width: Int,
        private val height: Int,
    ) {
        private var name: String = "image"
        private var mipLevels: Int = 1
        private var layers: Int = 1
        private var format: Int = DefaultFormat
        private var usage: Int = VK_IMAGE_USAGE_TRANSFER_SRC_BIT or
            VK_IMAGE_USAGE_TRANSFER_DST_BIT or
            VK_IMAGE_USAGE_SAMPLED_BIT
        private var linearFiltering: Boolean = true
        private var clamp: Boolean = false

        fun setName(value: String): Builder = apply { name = value }
        /**
         * Mip level and layer counts below 1 are raised to 1.
         */
        fun setMipLevels(value: Int): Builder = apply { mipLevels = value.coerceAtLeast(1) }
        fun setLayers(value: Int): Builder = apply { layers = value.coerceAtLeast(1) }
        fun setFormat(value: Int): Builder = apply { format = value }
        fun setUsage(value: Int): Builder = apply { usage = value }
        fun addUsage(value: Int): Builder = apply { usage = usage or value }
        fun setLinearFiltering(value: Boolean): Builder = apply { linearFiltering = value }
        fun setClamp(value: Boolean): Builder = apply { clamp = value }

        fun createVulkanImage(): GraphiteImage {
            require(width > 0 && height > 0) { "Image dimensions must be positive." }
            val apiFormat = formatFromVk(format)
            val queueFamilies = listOf(GraphiteVK.graphicsFamily.index, GraphiteVK.transferFamily.index)
            // Images that take transfers on a separate queue family are shared between both families.
            val concurrentSharing = GraphiteVK.transferFamily.index != GraphiteVK.graphicsFamily.index &&
                usage and (VK_IMAGE_USAGE_TRANSFER_SRC_BIT or VK_IMAGE_USAGE_TRANSFER_DST_BIT) != 0
            val createdImage = GraphiteVK.device.createImage(
                ImageConfig(
                    imageType = ImageType.TwoDimensional,
                    format = apiFormat,
                    extent = Extent3D(width, height, 1),
                    mipLevels = mipLevels,
                    arrayLayers = layers,
                    usage = imageUsageFromVk(usage),
                    sharingMode = if (concurrentSharing) SharingMode.Concurrent else SharingMode.Exclusive,
                    queueFamilyIndices = if (concurrentSharing) queueFamilies.distinct() else emptyList(),
                )
            )
            val requirements = createdImage.memoryRequirements()
            val memoryType = GraphiteVK.device.findMemoryType(
                requirements.memoryTypeBits,
                MemoryPropertyFlags.deviceLocal,
            )
            val imageMemory = GraphiteVK.device.allocateMemory(requirements.size, memoryType)
            // Memory must be bound before the view is created.
            createdImage.bindMemory(imageMemory)
            val imageView = GraphiteVK.device.createImageView(
                createdImage,
                ImageViewConfig(
                    viewType = if (layers > 1) ImageViewType.TwoDimensionalArray else ImageViewType.TwoDimensional,
                    format = apiFormat,
                    subresourceRange = ImageSubresourceRange(
                        aspectMask = aspectForFormat(format),
                        mipLevelCount = mipLevels,
                        arrayLayerCount = layers,
                    ),
                )
            )
            var flags: Byte = 0
            if (linearFiltering) flags = (flags.toInt() or 0x02).toByte()
            if (clamp) flags = (flags.toInt() or 0x01).toByte()
            // The builder sets mipmapping (0x04) whenever there is more than one mip level. It
            // never sets linear mip filtering (0x08).
            if (mipLevels > 1) flags = (flags.toInt() or 0x04).toByte()
            return GraphiteImage(
                width = width,
                height = height,
                layers = layers,
                mipLevels = mipLevels,
                format = format,
                usage = usage,
                image = createdImage,
                memory = imageMemory,
                view = imageView,
                sampler = SamplerManager.getTextureSampler(mipLevels - 1, flags),
            )
        }
    }

    companion object {
        @JvmField
        val DefaultFormat: Int = VK_FORMAT_R8G8B8A8_UNORM

        private val pendingImmediateUploads = ConcurrentLinkedQueue<GpuBuffer>()

        fun builder(width: Int, height: Int): Builder = Builder(width, height)

        fun createDepthImage(
            format: Int,
            width: Int,
            height: Int,
            usage: Int,
            blur: Boolean,
            clamp: Boolean,
        ): GraphiteImage = builder(width, height)
            .setFormat(format)
            .setUsage(usage)
            .setLinearFiltering(blur)
            .setClamp(clamp)
            .createVulkanImage()

        fun createWhiteTexture(): GraphiteImage {
            val texture = builder(1, 1)
                .setName("white_texture")
                .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
                .setLinearFiltering(false)
                .setClamp(false)
                .createVulkanImage()
            // Four 0xFF bytes make an opaque white RGBA pixel. The immediate upload copies them
            // into its own staging memory before returning, so freeing here is fine.
            val pixel = MemoryUtil.memAlloc(4)
            try {
                pixel.put(0, 0xFF.toByte())
                pixel.put(1, 0xFF.toByte())
                pixel.put(2, 0xFF.toByte())
                pixel.put(3, 0xFF.toByte())
                texture.uploadSubTextureImmediate(
                    mipLevel = 0,
                    uploadWidth = 1,
                    uploadHeight = 1,
                    xOffset = 0,
                    yOffset = 0,
                    unpackSkipRows = 0,
                    unpackSkipPixels = 0,
                    unpackRowLength = 0,
                    source = pixel,
                )
            } finally {
                MemoryUtil.memFree(pixel)
            }
            return texture
        }

        /**
         * This is a raw-handle counterpart of transitionTo for callers holding a VkCommandBuffer.
         * A null buffer or equal layouts record nothing and leave currentLayout unchanged.
         */
        fun transitionLayout(
            stack: MemoryStack,
            commandBuffer: VkCommandBuffer?,
            image: GraphiteImage,
            oldLayout: Int,
            newLayout: Int,
            sourceStage: Int,
            sourceAccess: Int,
            destinationStage: Int,
            destinationAccess: Int,
        ) {
            if (commandBuffer == null || oldLayout == newLayout) return
            val barrier = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(oldLayout)
                .newLayout(newLayout)
                .srcAccessMask(sourceAccess)
                .dstAccessMask(destinationAccess)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(RawHandles.image(image.image))
                .subresourceRange {
                    it.aspectMask(aspectBitsForFormat(image.format))
                    it.baseMipLevel(0)
                    it.levelCount(image.mipLevels)
                    it.baseArrayLayer(0)
                    it.layerCount(image.layers)
                }
            vkCmdPipelineBarrier(
                commandBuffer,
                sourceStage,
                destinationStage,
                0,
                null,
                null,
                barrier,
            )
            image.currentLayout = newLayout
        }

        /**
         * Polls until the queue is empty and returns the staging buffers in insertion order. The
         * caller then owns releasing them.
         */
        fun drainPendingImmediateUploads(): List<GpuBuffer> = buildList {
            while (true) add(pendingImmediateUploads.poll() ?: break)
        }

        /**
         * Buffer-to-image copies cannot be recorded inside a render pass, so main rendering is
         * ended before the frame's recorder is returned. Outside a frame the immediate command
         * buffer is used and must already be recording.
         */
        internal fun activeRecorder(): CommandRecorder {
            if (GraphiteRenderer.isRecording) {
                FrameManager.endMainRendering()
                return cmd
            }
            return ImmediateCommandBuffers.getOrStartCommandBuffer().recorder
                ?: error("Texture upload command buffer was not recording.")
        }

        /**
         * Any value not listed, including the present layout, maps to Undefined. A barrier from
         * Undefined lets the driver discard the image contents.
         */
        internal fun layoutFromVk(layout: Int): ImageLayout = when (layout) {
            VK_IMAGE_LAYOUT_GENERAL -> ImageLayout.General
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> ImageLayout.ColorAttachmentOptimal
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL -> ImageLayout.DepthStencilAttachmentOptimal
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL -> ImageLayout.DepthStencilReadOnlyOptimal
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> ImageLayout.ShaderReadOnlyOptimal
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> ImageLayout.TransferSourceOptimal
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> ImageLayout.TransferDestinationOptimal
            VK_IMAGE_LAYOUT_PREINITIALIZED -> ImageLayout.Preinitialized
            else -> ImageLayout.Undefined
        }

        /**
         * The recording state is checked again, so a frame that started in the meantime takes over
         * the release.
         */
        private fun registerPendingUpload(staging: GpuBuffer) {
            if (FrameManager.isRecording()) FrameManager.deferUploadRelease(staging)
            else pendingImmediateUploads.add(staging)
        }

        private fun ImageLayout.toVkLayout(): Int = when (this) {
            ImageLayout.General -> VK_IMAGE_LAYOUT_GENERAL
            ImageLayout.ColorAttachmentOptimal -> VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL
            ImageLayout.DepthStencilAttachmentOptimal -> VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL
            ImageLayout.DepthStencilReadOnlyOptimal -> VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL
            ImageLayout.ShaderReadOnlyOptimal -> VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
            ImageLayout.TransferSourceOptimal -> VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL
            ImageLayout.TransferDestinationOptimal -> VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL
            ImageLayout.Preinitialized -> VK_IMAGE_LAYOUT_PREINITIALIZED
            ImageLayout.PresentSource -> VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
            ImageLayout.Undefined -> VK_IMAGE_LAYOUT_UNDEFINED
        }

        /**
         * Undefined, Preinitialized and unlisted layouts wait on nothing, since there is no
         * earlier write to order against.
         */
        private fun sourceStage(layout: Int): PipelineStageMask = when (layout) {
            VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_PREINITIALIZED -> PipelineStageMask.topOfPipe
            VK_IMAGE_LAYOUT_GENERAL -> PipelineStageMask.computeShader
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> PipelineStageMask.colorAttachmentOutput
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> PipelineStageMask.fragmentShader
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> PipelineStageMask.transfer
            else -> PipelineStageMask.topOfPipe
        }

        private fun sourceAccess(layout: Int): AccessMask = when (layout) {
            VK_IMAGE_LAYOUT_GENERAL -> AccessMask.shaderRead + AccessMask.shaderWrite
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> AccessMask.colorAttachmentWrite
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> AccessMask.shaderRead
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> AccessMask.transferRead
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> AccessMask.transferWrite
            else -> AccessMask.none
        }

        /**
         * These values must stay in step with sourceStage and sourceAccess, since both barrier
         * paths decide synchronisation from the same tracked layout.
         */
        private fun sourceStageBits(layout: Int): Int = when (layout) {
            VK_IMAGE_LAYOUT_GENERAL -> VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT or VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL ->
                VK_PIPELINE_STAGE_TRANSFER_BIT
            else -> VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
        }

        private fun sourceAccessBits(layout: Int): Int = when (layout) {
            VK_IMAGE_LAYOUT_GENERAL -> VK_ACCESS_SHADER_READ_BIT or VK_ACCESS_SHADER_WRITE_BIT
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT or VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK_ACCESS_SHADER_READ_BIT
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> VK_ACCESS_TRANSFER_READ_BIT
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> VK_ACCESS_TRANSFER_WRITE_BIT
            else -> 0
        }

        fun isDepthFormat(format: Int): Boolean = when (format) {
            VK_FORMAT_D16_UNORM,
            VK_FORMAT_D24_UNORM_S8_UINT,
            VK_FORMAT_D32_SFLOAT,
            VK_FORMAT_D32_SFLOAT_S8_UINT -> true
            else -> false
        }

        internal fun aspectForFormat(format: Int): ImageAspect = if (isDepthFormat(format)) {
            if (hasStencil(format)) ImageAspect.depth + ImageAspect.stencil else ImageAspect.depth
        } else {
            ImageAspect.color
        }

        private fun aspectBitsForFormat(format: Int): Int = if (isDepthFormat(format)) {
            if (hasStencil(format)) VK_IMAGE_ASPECT_DEPTH_BIT or VK_IMAGE_ASPECT_STENCIL_BIT else VK_IMAGE_ASPECT_DEPTH_BIT
        } else {
            VK_IMAGE_ASPECT_COLOR_BIT
        }

        private fun hasStencil(format: Int): Boolean = format == VK_FORMAT_D24_UNORM_S8_UINT ||
            format == VK_FORMAT_D32_SFLOAT_S8_UINT

        /**
         * Unlisted formats fall back to R8G8B8A8_UNorm.
         */
        internal fun formatFromVk(format: Int): Format = when (format) {
            VK_FORMAT_R8_UNORM -> Format.R8_UNorm
            VK_FORMAT_R8G8_UNORM -> Format.R8G8_UNorm
            VK_FORMAT_R8G8B8A8_SNORM -> Format.R8G8B8A8_SNorm
            VK_FORMAT_R8G8B8A8_UINT -> Format.R8G8B8A8_UInt
            VK_FORMAT_R8G8B8A8_SINT -> Format.R8G8B8A8_SInt
            VK_FORMAT_B8G8R8A8_UNORM -> Format.B8G8R8A8_UNorm
            VK_FORMAT_D32_SFLOAT -> Format.D32_SFloat
            VK_FORMAT_D24_UNORM_S8_UINT -> Format.D24_UNorm_S8_UInt
            VK_FORMAT_D32_SFLOAT_S8_UINT -> Format.D32_SFloat_S8_UInt
            else -> Format.R8G8B8A8_UNorm
        }

        private fun imageUsageFromVk(usage: Int): ImageUsage {
            var result = ImageUsage.none
            if (usage and VK_IMAGE_USAGE_TRANSFER_SRC_BIT != 0) result += ImageUsage.transferSource
            if (usage and VK_IMAGE_USAGE_TRANSFER_DST_BIT != 0) result += ImageUsage.transferDestination
            if (usage and VK_IMAGE_USAGE_SAMPLED_BIT != 0) result += ImageUsage.sampled
            if (usage and VK_IMAGE_USAGE_STORAGE_BIT != 0) result += ImageUsage.storage
            if (usage and VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT != 0) result += ImageUsage.colorAttachment
            if (usage and VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT != 0) {
                result += ImageUsage.depthStencilAttachment
            }
            if (usage and VK_IMAGE_USAGE_TRANSIENT_ATTACHMENT_BIT != 0) {
                result += ImageUsage.transientAttachment
            }
            if (usage and VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT != 0) result += ImageUsage.inputAttachment
            return result
        }

        /**
         * Unlisted formats count as 4 bytes per pixel. D32_SFLOAT_S8_UINT counts as 8.
         */
        internal fun bytesPerPixel(format: Int): Int = when (format) {
            VK_FORMAT_R8_UNORM -> 1
            VK_FORMAT_R8G8_UNORM -> 2
            VK_FORMAT_R8G8B8A8_UNORM,
            VK_FORMAT_R8G8B8A8_SNORM,
            VK_FORMAT_R8G8B8A8_UINT,
            VK_FORMAT_R8G8B8A8_SINT,
            VK_FORMAT_B8G8R8A8_UNORM,
            VK_FORMAT_D32_SFLOAT,
            VK_FORMAT_D24_UNORM_S8_UINT -> 4
            VK_FORMAT_D32_SFLOAT_S8_UINT -> 8
            else -> 4
        }
    }
}
