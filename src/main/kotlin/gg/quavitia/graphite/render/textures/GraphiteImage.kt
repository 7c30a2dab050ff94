/*
 * Wraps a GPU-only 2D Vulkan image together with its view and a shared sampler, tracks the image's
 * current layout, and uploads pixel data into it. The Builder converts raw Vulkan int constants
 * into the wrapper library's types, allocates the image and view, and picks a sampler from flag
 * bits. Every upload first repacks the caller's possibly strided rows into a tight native buffer.
 * It then either hands that buffer to TransferManager or records a staging copy with layout
 * barriers on the frame's recorder or the immediate command buffer. Each barrier reads
 * currentLayout to choose its source stage and access, then writes the new layout back, so the
 * tracked value holds only if barriers execute in the order they are recorded. The companion keeps
 * running totals of live image bytes and counts, plus a queue of staging buffers awaiting
 * drainPendingImmediateUploads.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.async.TransferManager
import gg.quavitia.graphite.async.TransferTask
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.utils.FrameProfiler
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.copyBufferToImage
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.enum_.SharingMode
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.BufferUsage
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.geometry.Offset3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.BufferImageCopy
import net.prismclient.vulkan.api.types.transfer.ImageSubresourceLayers
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_SHADER_READ_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_SHADER_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_TRANSFER_READ_BIT
import org.lwjgl.vulkan.VK10.VK_ACCESS_TRANSFER_WRITE_BIT
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_D16_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_SINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_SNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8_UNORM
import org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_STENCIL_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_PREINITIALIZED
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_UNDEFINED
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_SAMPLED_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSIENT_ATTACHMENT_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
import org.lwjgl.vulkan.VK10.VK_PIPELINE_STAGE_TRANSFER_BIT
import org.lwjgl.vulkan.VK10.VK_QUEUE_FAMILY_IGNORED
import org.lwjgl.vulkan.VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkImageMemoryBarrier

/**
 * The constructor is private, so instances come only from Builder.createVulkanImage. The view
 * there is made with the same format, mip count and layer count that later barriers and copies
 * use.
 */
class GraphiteImage private constructor(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val layers: Int,
    @JvmField val mipLevels: Int,
    @JvmField val format: Int,
    @JvmField val usage: Int,
    private val image: Image,
    private val view: ImageView,
    private var sampler: Sampler,
) : AutoCloseable {
    /**
     * Estimated bytes across all mips and layers, floored at 1 pixel per axis. Example: 256x256
     * RGBA8 with 3 mips and 1 layer gives 262144 + 65536 + 16384 = 344064.
     */
    private val allocationBytes: Long = run {
        var bytes = 0L
        for (level in 0 until mipLevels) {
            bytes += (width shr level).coerceAtLeast(1).toLong() *
                (height shr level).coerceAtLeast(1).toLong() *
                layers *
                bytesPerPixel(format)
        }
        bytes
    }

    init {
        // Added to the companion totals once per instance; close subtracts the same amount once.
        liveAllocationBytes.addAndGet(allocationBytes)
        liveAllocationCount.incrementAndGet()
    }

    /**
     * Guards close so the view and image are released, and the totals decremented, only on the
     * first call.
     */
    private var closed = false
    /**
     * Starts as UNDEFINED. transitionTo, transitionLayout and uploadSubTextureAsync write it, and
     * every barrier takes it as the old layout.
     */
    @Volatile var currentLayout: Int = VK_IMAGE_LAYOUT_UNDEFINED
        private set
    /**
     * Raw VkImageView handle, read through RawHandles on each access; descriptorImageView returns
     * the wrapper object instead.
     */
    val imageView: Long
        get() = RawHandles.imageView(view)

    fun getSampler(): Long = RawHandles.sampler(sampler)

    /**
     * Defaults are an RGBA8 UNORM, single-mip, single-layer image usable as transfer source,
     * transfer destination and sampled, with linear filtering and no clamp.
     */
    class Builder(private val width: Int, private val height: Int) {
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
        // At least 1, so the maxLod of mipLevels - 1 passed to the sampler is never negative.
        fun setMipLevels(value: Int): Builder = apply { mipLevels = value.coerceAtLeast(1) }
        // More than one layer makes createVulkanImage choose an array view type.
        fun setLayers(value: Int): Builder = apply { layers = value.coerceAtLeast(1) }
        // Takes a raw VK_FORMAT int. formatFromVk maps unlisted values to RGBA8 UNORM for
        // allocation, but the raw int is what the image stores for bytesPerPixel and aspect
        // decisions.
        fun setFormat(value: Int): Builder = apply { format = value }
        // setUsage replaces the default transfer and sampled bits, while addUsage ORs onto
        // whatever is already set.
        fun setUsage(value: Int): Builder = apply { usage = value }
        fun addUsage(value: Int): Builder = apply { usage = usage or value }
        fun setLinearFiltering(value: Boolean): Builder = apply { linearFiltering = value }
        fun setClamp(value: Boolean): Builder = apply { clamp = value }

        // Builds the Vulkan image, then a view over every mip and layer, then looks up a sampler;
        // the dimension check runs before anything is allocated.
        fun createVulkanImage(): GraphiteImage {
            require(width > 0 && height > 0) { "Image dimensions must be positive." }
            val imageFormat = formatFromVk(format)
            // Concurrent sharing is used only when the transfer and graphics queues are different
            // families and the usage includes a transfer bit. This lets the image be touched from
            // both families without ownership transfers.
            val concurrentUploadSharing =
                GraphiteVK.transferFamily.index != GraphiteVK.graphicsFamily.index &&
                    usage and (VK_IMAGE_USAGE_TRANSFER_SRC_BIT or VK_IMAGE_USAGE_TRANSFER_DST_BIT) != 0
            val image = GraphiteVK.allocator.createImage(
                ImageConfig(
                    imageType = ImageType.TwoDimensional,
                    format = imageFormat,
                    extent = Extent3D(width, height, 1),
                    mipLevels = mipLevels,
                    arrayLayers = layers,
                    usage = imageUsageFromVk(usage),
                    sharingMode = if (concurrentUploadSharing) SharingMode.Concurrent else SharingMode.Exclusive,
                    queueFamilyIndices = if (concurrentUploadSharing) {
                        listOf(
                            GraphiteVK.graphicsFamily.index,
                            GraphiteVK.transferFamily.index,
                        ).distinct()
                    } else {
                        // Exclusive sharing passes no queue family list.
                        emptyList()
                    },
                ),
                MemoryUsage.GpuOnly,
            )
            // One layer gets a plain 2D view; more than one gets a 2D array view covering all
            // layers.
            val viewType = if (layers > 1) ImageViewType.TwoDimensionalArray else ImageViewType.TwoDimensional
            val view = GraphiteVK.device.createImageView(
                image,
                ImageViewConfig(
                    viewType = viewType,
                    format = imageFormat,
                    subresourceRange = ImageSubresourceRange(
                        aspectMask = aspectForFormat(format),
                        mipLevelCount = mipLevels,
                        arrayLayerCount = layers,
                    ),
                ),
            )
            // Sampler flag bits: 1 = clamp, 2 = linear filtering, 4 = mipmapping.
            var flags = 0
            // Example: linear filtering with clamp and 4 mip levels gives flags 2 | 1 | 4 = 7, and
            // the sampler is requested with maxLod 3.
            if (linearFiltering) flags = flags or 2
            if (clamp) flags = flags or 1
            if (mipLevels > 1) flags = flags or 4
            // The sampler comes from SamplerManager keyed by maxLod and flags, and close never
            // releases it.
            return GraphiteImage(
                width = width,
                height = height,
                layers = layers,
                mipLevels = mipLevels,
                format = format,
                usage = usage,
                image = image,
                view = view,
                sampler = SamplerManager.getTextureSampler(mipLevels - 1, flags.toByte()),
            )
        }
    }

    /**
     * Wrapper objects for descriptor writes, alongside the raw-handle accessors imageView and
     * getSampler.
     */
    fun descriptorImageView(): ImageView = view
    fun descriptorSampler(): Sampler = sampler

    /**
     * Only swaps the referenced sampler; the previous one is not closed here.
     */
    fun updateTextureSampler(maxLod: Int, flags: Byte) {
        sampler = SamplerManager.getTextureSampler(maxLod, flags)
    }

    fun updateTextureSampler(blur: Boolean, clamp: Boolean, mipmap: Boolean) {
        // Sampler flag bits: 1 = clamp, 2 = linear filtering, 4 = mipmapping, 8 = blur with mipmaps.
        var flags = 0
        // Blur assigns rather than ORs because it is the first bit set. Example: blur with mipmap
        // and no clamp gives 2 | 4 | 8 = 14, and clamp alone gives 1.
        if (blur) flags = 2
        if (clamp) flags = flags or 1
        if (mipmap) {
            flags = flags or 4
            if (blur) flags = flags or 8
        }
        // maxLod is the last mip index, so a single-mip image gets 0.
        updateTextureSampler(mipLevels - 1, flags.toByte())
    }

    /**
     * Returns at once if already shader read-only. Otherwise it records through activeRecorder,
     * which inside a frame ends main rendering first.
     */
    fun readOnlyLayout() {
        if (currentLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL) return
        transitionTo(
            activeRecorder(),
            ImageLayout.ShaderReadOnlyOptimal,
            PipelineStageMask.fragmentShader,
            AccessMask.shaderRead,
        )
    }

    /**
     * Raw-handle variant; a null command buffer records nothing and leaves currentLayout
     * unchanged.
     */
    fun readOnlyLayout(stack: MemoryStack, commandBuffer: VkCommandBuffer?) {
        if (commandBuffer == null || currentLayout == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL) return
        transitionLayout(
            stack = stack,
            commandBuffer = commandBuffer,
            image = this,
            oldLayout = currentLayout,
            newLayout = VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
            sourceStage = sourceStageBits(currentLayout),
            sourceAccess = sourceAccessBits(currentLayout),
            destinationStage = VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
            destinationAccess = VK_ACCESS_SHADER_READ_BIT,
        )
    }

    /**
     * Copies the requested rectangle into a tightly packed native buffer and queues it as an
     * ImageTransferTask, without recording anything on the current command buffer.
     */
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
        // These checks run before any native allocation, so failing them allocates nothing.
        require(layer in 0 until layers) { "layer $layer outside [0, $layers)." }
        require(mipLevel in 0 until mipLevels) { "mipLevel $mipLevel outside [0, $mipLevels)." }
        require(uploadWidth > 0 && uploadHeight > 0) { "Upload dimensions must be positive." }
        val bytesPerPixel = bytesPerPixel(format)
        // A row length of zero or less means source rows are uploadWidth pixels apart.
        val rowLength = if (unpackRowLength > 0) unpackRowLength else uploadWidth
        val tightRowBytes = uploadWidth * bytesPerPixel
        val copyBytes = tightRowBytes * uploadHeight
        // Holds exactly uploadWidth * uploadHeight pixels with no padding between rows.
        val tightData = MemoryUtil.memAlloc(copyBytes)
        // The duplicate shares content but has its own position and limit, so the loop below
        // leaves the caller's buffer position and limit untouched.
        val sourceView = source.duplicate()
        val base = sourceView.position()
        val limit = sourceView.limit()
        // End of the last copied row. Example: width 4, height 3, rowLength 10, skipRows 1,
        // skipPixels 2, 4 bytes per pixel and base 0 give ((1 + 2) * 10 + 2 + 4) * 4 = 144. Rows
        // start at 48, 88 and 128, each 16 bytes long.
        val lastRowOffset = base +
            ((unpackSkipRows + uploadHeight - 1) * rowLength + unpackSkipPixels + uploadWidth) *
            bytesPerPixel
        if (lastRowOffset > limit) {
            // Freed here because the buffer has not yet been handed off when the region check
            // fails.
            MemoryUtil.memFree(tightData)
            throw IllegalArgumentException(
                "Texture upload source buffer is smaller than the requested upload region."
            )
        }
        for (row in 0 until uploadHeight) {
            val rowOffset = base +
                ((unpackSkipRows + row) * rowLength + unpackSkipPixels) * bytesPerPixel
            // The limit is restored first because the previous row narrowed it, and
            // ByteBuffer.position throws if the new position exceeds the current limit.
            sourceView.limit(limit)
            sourceView.position(rowOffset)
            sourceView.limit(rowOffset + tightRowBytes)
            // Copies exactly one tight row and advances tightData by tightRowBytes.
            tightData.put(sourceView)
        }
        // After the loop the position equals copyBytes; flip rewinds to 0 with that limit so the
        // transfer reads the whole block.
        tightData.flip()
        // tightData is handed to the transfer task and not freed here.
        TransferManager.submit(
            TransferTask.ImageTransferTask(
                image = RawHandles.image(image),
                mipLevel = mipLevel,
                mipLevels = mipLevels,
                layer = layer,
                layers = layers,
                aspectMask = aspectBitsForFormat(format),
                oldLayout = currentLayout,
                xOffset = xOffset,
                yOffset = yOffset,
                width = uploadWidth,
                height = uploadHeight,
                byteCount = copyBytes,
                pixels = tightData,
            ),
        )
        // Set to shader read-only as soon as the task is queued, before the transfer runs; later
        // barriers on this image take that as their old layout.
        currentLayout = VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
    }

    /**
     * Single-layer convenience overload that targets layer 0.
     */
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
    ) = uploadSubTextureAsync(
        layer = 0,
        mipLevel = mipLevel,
        uploadWidth = uploadWidth,
        uploadHeight = uploadHeight,
        xOffset = xOffset,
        yOffset = yOffset,
        unpackSkipRows = unpackSkipRows,
        unpackSkipPixels = unpackSkipPixels,
        unpackRowLength = unpackRowLength,
        source = source,
    )

    /**
     * Records a staging-buffer copy on the active recorder. Outside a frame it also submits the
     * commands and waits for them to finish before returning.
     */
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
        // These checks run before profiling starts and before any native allocation.
        require(layer in 0..<layers) { "layer $layer outside [0, $layers)." }
        require(mipLevel in 0..<mipLevels) { "mipLevel $mipLevel outside [0, $mipLevels)." }
        require(uploadWidth > 0 && uploadHeight > 0) { "Upload dimensions must be positive." }

        // Timing is closed in the finally block, so failed uploads are still measured.
        val profileStart = FrameProfiler.begin()
        FrameProfiler.count("tex.uploads")
        val bytesPerPixel = bytesPerPixel(format)
        val rowLength = if (unpackRowLength > 0) unpackRowLength else uploadWidth
        val tightRowBytes = uploadWidth * bytesPerPixel
        val tightBytes = tightRowBytes * uploadHeight
        val tightSource = MemoryUtil.memAlloc(tightBytes)
        // tightSource is freed on every path, including a failed require and a failed submit.
        try {
            val input = source.duplicate()
            val inputOffset = input.position()
            val inputLimit = input.limit()
            // Same bound as the asynchronous path: the byte just past the last row's final pixel
            // must lie within the source limit.
            val requiredEnd =
                inputOffset + ((unpackSkipRows + uploadHeight - 1) * rowLength + unpackSkipPixels + uploadWidth) * bytesPerPixel
            require(requiredEnd <= inputLimit) {
                "Texture upload source buffer is smaller than the requested upload region."
            }
            for (row in 0 until uploadHeight) {
                val srcOffset =
                    inputOffset + ((unpackSkipRows + row) * rowLength + unpackSkipPixels) * bytesPerPixel
                input.limit(inputLimit)
                input.position(srcOffset)
                input.limit(srcOffset + tightRowBytes)
                tightSource.put(input)
            }
            tightSource.flip()
            // Staging buffer sized to the tight data. The same tight layout lets the copy below
            // omit row length and image height.
            val staging = GpuBuffer(BufferUsage.transferSource, tightBytes.toLong())
            staging.upload(tightSource, tightBytes)
            // Read before activeRecorder, which may end main rendering. The value decides whether
            // the frame or the pending queue releases the staging buffer.
            val wasRecording = FrameManager.isRecording()
            val recorder = activeRecorder()
            // The source stage and access come from currentLayout. Example: a fresh UNDEFINED
            // image waits on top of pipe with no access, then becomes transfer-destination for
            // transfer writes.
            transitionTo(
                recorder,
                ImageLayout.TransferDestinationOptimal,
                PipelineStageMask.transfer,
                AccessMask.transferWrite,
            )
            // A single region at the given layer and mip, with z offset 0 and depth 1, because the
            // image is 2D.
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
            // the copy, and currentLayout records that.
            if (usage and VK_IMAGE_USAGE_SAMPLED_BIT != 0) {
                transitionTo(
                    recorder,
                    ImageLayout.ShaderReadOnlyOptimal,
                    PipelineStageMask.fragmentShader,
                    AccessMask.shaderRead,
                )
            }
            // Inside a frame the staging buffer is released through the frame manager. Otherwise
            // it is queued before the immediate submit, which waits for the copy to complete.
            if (wasRecording) FrameManager.deferUploadRelease(staging)
            else {
                registerPendingUpload(staging)
                ImmediateCommandBuffers.submitCommandsAndWait()
            }
        } finally {
            MemoryUtil.memFree(tightSource)
            FrameProfiler.end("tex.upload", profileStart)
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
    ) = uploadSubTextureImmediate(
        layer = 0,
        mipLevel = mipLevel,
        uploadWidth = uploadWidth,
        uploadHeight = uploadHeight,
        xOffset = xOffset,
        yOffset = yOffset,
        unpackSkipRows = unpackSkipRows,
        unpackSkipPixels = unpackSkipPixels,
        unpackRowLength = unpackRowLength,
        source = source,
    )

    /**
     * Alias of close.
     */
    fun free() = close()

    /**
     * The view is closed before the image it was made from; the shared sampler is left open.
     */
    override fun close() {
        if (closed) return
        closed = true
        view.close()
        image.close()
        liveAllocationBytes.addAndGet(-allocationBytes)
        liveAllocationCount.decrementAndGet()
    }

    /**
     * Gives in-module code the wrapper image for barriers or copies recorded elsewhere.
     */
    internal fun apiImage(): Image = image

    /**
     * Size of one layer at one mip level. Example: 256x64 RGBA8 at level 2 gives 64 * 16 * 4 =
     * 4096.
     * Each mip halves the size and is floored at 1. For example, width 100 at mip 3 gives 12, and
     * width 5 at mip 3 gives 1.
     */
    internal fun byteSize(mipLevel: Int = 0): Int =
        (width shr mipLevel).coerceAtLeast(1) *
            (height shr mipLevel).coerceAtLeast(1) *
            bytesPerPixel(format)

    /**
     * Records one pipeline barrier from the tracked layout to newLayout over every mip and layer.
     * Equal layouts record nothing.
     */
    internal fun transitionTo(
        recorder: CommandRecorder,
        newLayout: ImageLayout,
        destinationStage: PipelineStageMask,
        destinationAccess: AccessMask,
    ) {
        // The tracked layout is a raw Vulkan int, so the enum is converted before comparing.
        if (currentLayout == toVkLayout(newLayout)) return
        recorder.pipelineBarrier(
            imageBarriers = listOf(
                ImageBarrier(
                    image = image,
                    oldLayout = layoutFromVk(currentLayout),
                    newLayout = newLayout,
                    srcStageMask = sourceStage(currentLayout),
                    dstStageMask = destinationStage,
                    srcAccessMask = sourceAccess(currentLayout),
                    dstAccessMask = destinationAccess,
                    subresourceRange = subresourceRange(),
                ),
            ),
        )
        // Updated only after the barrier is recorded, so an early return leaves the tracked value
        // unchanged.
        currentLayout = toVkLayout(newLayout)
    }

    /**
     * Spans mipLevels levels and layers layers with the format's aspect, so one barrier covers the
     * whole image.
     */
    private fun subresourceRange(): ImageSubresourceRange =
        ImageSubresourceRange(
            aspectMask = aspectMask(),
            mipLevelCount = mipLevels,
            arrayLayerCount = layers,
        )

    /**
     * Same result as aspectForFormat, as the ImageAspect type.
     * Combined depth-stencil formats need both aspects in barriers and copies. Colour formats use
     * only the colour aspect.
     */
    private fun aspectMask(): ImageAspect = when {
        isDepthFormat(format) && hasStencil(format) -> ImageAspect.depth + ImageAspect.stencil
        isDepthFormat(format) -> ImageAspect.depth
        else -> ImageAspect.color
    }

    companion object {
        /**
         * Raw VK_FORMAT int used by the Builder when setFormat is not called.
         */
        @JvmField val DefaultFormat: Int = VK_FORMAT_R8G8B8A8_UNORM
        /**
         * Atomic counters shared by all instances; liveBytes and liveCount read them.
         */
        private val liveAllocationBytes = AtomicLong()
        private val liveAllocationCount = AtomicLong()
        /**
         * Staging buffers from immediate uploads made outside a frame, kept until
         * drainPendingImmediateUploads removes them.
         */
        private val pendingImmediateUploads =
            ConcurrentLinkedQueue<GpuBuffer>()

        /**
         * Recording state is checked again here. A buffer queued here stays until
         * drainPendingImmediateUploads takes it.
         * The recording state is checked again, so a frame that started in the meantime takes over
         * the release.
         */
        private fun registerPendingUpload(buffer: GpuBuffer) {
            if (FrameManager.isRecording()) {
                FrameManager.deferUploadRelease(buffer)
            } else {
                pendingImmediateUploads.add(buffer)
            }
        }

        /**
         * A sum of the allocationBytes estimates of open images, not the driver's actual
         * allocation size.
         */
        val liveBytes: Long get() = liveAllocationBytes.get()
        val liveCount: Long get() = liveAllocationCount.get()

        fun builder(width: Int, height: Int): Builder = Builder(width, height)

        /**
         * Mip and layer counts stay at 1. The format is passed through unchecked, so any format is
         * accepted.
         */
        fun createDepthImage(
            format: Int,
            width: Int,
            height: Int,
            usage: Int,
            blur: Boolean,
            clamp: Boolean,
        ): GraphiteImage = Builder(width, height)
            .setFormat(format)
            .setUsage(usage)
            .setLinearFiltering(blur)
            .setClamp(clamp)
            .createVulkanImage()

        /**
         * Builds a 1x1 RGBA8 texture with nearest filtering and repeat addressing, filled through
         * the immediate upload path.
         */
        fun createWhiteTexture(): GraphiteImage {
            val texture = builder(1, 1)
                .setName("white_texture")
                .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
                .setLinearFiltering(false)
                .setClamp(false)
                .createVulkanImage()
            val pixel = MemoryUtil.memAlloc(4)
            try {
                // Each byte 0xFF is full intensity in all four UNORM channels, giving
                // opaque white.
                pixel.put(0, 0xFF.toByte())
                pixel.put(1, 0xFF.toByte())
                pixel.put(2, 0xFF.toByte())
                pixel.put(3, 0xFF.toByte())
                // The immediate path copies the pixel into its own tight buffer and staging buffer
                // before returning, so pixel can be freed right after.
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
         * Removes and returns every buffer queued so far; the caller then owns releasing them.
         */
        fun drainPendingImmediateUploads(): List<GpuBuffer> =
            buildList {
                // poll returns null once the queue is empty, and the elvis break ends the loop.
                while (true) add(pendingImmediateUploads.poll() ?: break)
            }

        /**
         * Inside a frame, main rendering is ended first so the upload and barrier commands are
         * recorded after it on the frame's recorder. Otherwise the shared immediate command buffer
         * is used and must already be recording.
         * Buffer-to-image copies cannot be recorded inside a render pass, so main rendering is
         * ended before the frame's recorder is returned.
         */
        internal fun activeRecorder(): CommandRecorder = if (GraphiteRenderer.isRecording()) {
            FrameManager.endMainRendering()
            cmd
        } else {
            val buffer = ImmediateCommandBuffers.getOrStartCommandBuffer()
            checkNotNull(buffer.recorder) { "Texture upload command buffer was not recording." }
        }

        /**
         * Maps the tracked old layout to the stage that must finish first. Layouts not listed,
         * including undefined and depth-stencil read-only, wait only on top of pipe.
         */
        private fun sourceStage(oldLayout: Int): PipelineStageMask = when (oldLayout) {
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> PipelineStageMask.fragmentShader
            VK_IMAGE_LAYOUT_GENERAL -> PipelineStageMask.computeShader
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> PipelineStageMask.colorAttachmentOutput
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                PipelineStageMask.earlyFragmentTests + PipelineStageMask.lateFragmentTests
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> PipelineStageMask.transfer
            else -> PipelineStageMask.topOfPipe
        }

        /**
         * Writes or reads that must be made available before the transition. Layouts not listed
         * contribute no access.
         */
        private fun sourceAccess(oldLayout: Int): AccessMask = when (oldLayout) {
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> AccessMask.shaderRead
            VK_IMAGE_LAYOUT_GENERAL -> AccessMask.shaderRead + AccessMask.shaderWrite
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> AccessMask.colorAttachmentWrite
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                AccessMask.depthStencilAttachmentRead + AccessMask.depthStencilAttachmentWrite
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> AccessMask.transferRead
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> AccessMask.transferWrite
            else -> AccessMask.none
        }

        /**
         * Raw-int mirror of sourceStage for the VkCommandBuffer path. The two must stay in step.
         * These values must stay in step with sourceStage and sourceAccess, since both barrier
         * paths decide synchronisation from the same tracked layout.
         */
        private fun sourceStageBits(oldLayout: Int): Int = when (oldLayout) {
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
            VK_IMAGE_LAYOUT_GENERAL -> VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT or VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> VK_PIPELINE_STAGE_TRANSFER_BIT
            else -> VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT
        }

        /**
         * Raw-int mirror of sourceAccess, used by the VkCommandBuffer barrier path.
         */
        private fun sourceAccessBits(oldLayout: Int): Int = when (oldLayout) {
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> VK_ACCESS_SHADER_READ_BIT
            VK_IMAGE_LAYOUT_GENERAL -> VK_ACCESS_SHADER_READ_BIT or VK_ACCESS_SHADER_WRITE_BIT
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL ->
                VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT or VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> VK_ACCESS_TRANSFER_READ_BIT
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> VK_ACCESS_TRANSFER_WRITE_BIT
            else -> 0
        }

        /**
         * Any int not listed becomes Undefined, so a barrier from an unrecognised tracked value is
         * recorded with an undefined old layout.
         */
        internal fun layoutFromVk(layout: Int): ImageLayout = when (layout) {
            VK_IMAGE_LAYOUT_GENERAL -> ImageLayout.General
            VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL -> ImageLayout.ColorAttachmentOptimal
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL -> ImageLayout.DepthStencilAttachmentOptimal
            VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL -> ImageLayout.DepthStencilReadOnlyOptimal
            VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL -> ImageLayout.ShaderReadOnlyOptimal
            VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL -> ImageLayout.TransferSourceOptimal
            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL -> ImageLayout.TransferDestinationOptimal
            VK_IMAGE_LAYOUT_UNDEFINED -> ImageLayout.Undefined
            VK_IMAGE_LAYOUT_PREINITIALIZED -> ImageLayout.Preinitialized
            else -> ImageLayout.Undefined
        }

        /**
         * The when has no else branch, so adding an ImageLayout entry fails to compile until it is
         * mapped here.
         */
        private fun toVkLayout(layout: ImageLayout): Int = when (layout) {
            ImageLayout.Undefined -> VK_IMAGE_LAYOUT_UNDEFINED
            ImageLayout.General -> VK_IMAGE_LAYOUT_GENERAL
            ImageLayout.ColorAttachmentOptimal -> VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL
            ImageLayout.DepthStencilAttachmentOptimal -> VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL
            ImageLayout.DepthStencilReadOnlyOptimal -> VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL
            ImageLayout.ShaderReadOnlyOptimal -> VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL
            ImageLayout.TransferSourceOptimal -> VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL
            ImageLayout.TransferDestinationOptimal -> VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL
            ImageLayout.Preinitialized -> VK_IMAGE_LAYOUT_PREINITIALIZED
            ImageLayout.PresentSource -> VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
        }

        /**
         * Formats not listed fall back to RGBA8 UNORM.
         */
        internal fun formatFromVk(format: Int): Format = when (format) {
            VK_FORMAT_R8_UNORM -> Format.R8_UNorm
            VK_FORMAT_R8G8_UNORM -> Format.R8G8_UNorm
            VK_FORMAT_R8G8B8A8_UNORM -> Format.R8G8B8A8_UNorm
            VK_FORMAT_R8G8B8A8_SNORM -> Format.R8G8B8A8_SNorm
            VK_FORMAT_R8G8B8A8_UINT -> Format.R8G8B8A8_UInt
            VK_FORMAT_R8G8B8A8_SINT -> Format.R8G8B8A8_SInt
            VK_FORMAT_B8G8R8A8_UNORM -> Format.B8G8R8A8_UNorm
            VK_FORMAT_D16_UNORM -> Format.D16_UNorm
            VK_FORMAT_D32_SFLOAT -> Format.D32_SFloat
            VK_FORMAT_D24_UNORM_S8_UINT -> Format.D24_UNorm_S8_UInt
            VK_FORMAT_D32_SFLOAT_S8_UINT -> Format.D32_SFloat_S8_UInt
            else -> Format.R8G8B8A8_UNorm
        }

        /**
         * Translates each recognised VK_IMAGE_USAGE bit to the wrapper flag. Bits not listed are
         * dropped.
         */
        private fun imageUsageFromVk(usage: Int): ImageUsage {
            var flags = ImageUsage.none
            if (usage and VK_IMAGE_USAGE_TRANSFER_SRC_BIT != 0) flags += ImageUsage.transferSource
            if (usage and VK_IMAGE_USAGE_TRANSFER_DST_BIT != 0) flags += ImageUsage.transferDestination
            if (usage and VK_IMAGE_USAGE_SAMPLED_BIT != 0) flags += ImageUsage.sampled
            if (usage and VK_IMAGE_USAGE_STORAGE_BIT != 0) flags += ImageUsage.storage
            if (usage and VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT != 0) flags += ImageUsage.colorAttachment
            if (usage and VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT != 0) flags += ImageUsage.depthStencilAttachment
            if (usage and VK_IMAGE_USAGE_TRANSIENT_ATTACHMENT_BIT != 0) flags += ImageUsage.transientAttachment
            if (usage and VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT != 0) flags += ImageUsage.inputAttachment
            return flags
        }

        /**
         * Depth with stencil gives both aspects, depth alone gives depth, and every other format
         * gives colour.
         */
        internal fun aspectForFormat(format: Int): ImageAspect = when {
            isDepthFormat(format) && hasStencil(format) -> ImageAspect.depth + ImageAspect.stencil
            isDepthFormat(format) -> ImageAspect.depth
            else -> ImageAspect.color
        }

        /**
         * The same decision as aspectForFormat as raw bits, used by the transfer task and the raw
         * barrier path.
         */
        private fun aspectBitsForFormat(format: Int): Int = when {
            isDepthFormat(format) && hasStencil(format) -> VK_IMAGE_ASPECT_DEPTH_BIT or VK_IMAGE_ASPECT_STENCIL_BIT
            isDepthFormat(format) -> VK_IMAGE_ASPECT_DEPTH_BIT
            else -> VK_IMAGE_ASPECT_COLOR_BIT
        }

        /**
         * True for exactly four depth formats, two of which also carry stencil.
         */
        fun isDepthFormat(format: Int): Boolean = when (format) {
            VK_FORMAT_D16_UNORM,
            VK_FORMAT_D32_SFLOAT,
            VK_FORMAT_D24_UNORM_S8_UINT,
            VK_FORMAT_D32_SFLOAT_S8_UINT -> true
            else -> false
        }

        /**
         * Only the two combined depth-stencil formats count as having stencil.
         */
        private fun hasStencil(format: Int): Boolean = when (format) {
            VK_FORMAT_D24_UNORM_S8_UINT, VK_FORMAT_D32_SFLOAT_S8_UINT -> true
            else -> false
        }

        /**
         * Bytes per pixel drive row strides, bounds checks and allocation estimates. The 8-byte
         * depth-stencil format gives 8, and any format not listed gives 4.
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

        /**
         * Records a barrier directly on a raw VkCommandBuffer. The barrier struct lives on the
         * caller's stack, which only has to outlive this call.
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

            // calloc zero-fills the struct, so pNext and any fields not set below start as zero.
            val barrier = VkImageMemoryBarrier.calloc(1, stack)
            barrier[0]
                .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(oldLayout)
                .newLayout(newLayout)
                .srcAccessMask(sourceAccess)
                .dstAccessMask(destinationAccess)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(RawHandles.image(image.image))
                .subresourceRange { range ->
                    range.aspectMask(aspectBitsForFormat(image.format))
                    // The range starts at mip 0 and layer 0 and covers every level and layer,
                    // matching subresourceRange on the wrapper path.
                    range.baseMipLevel(0)
                    range.levelCount(image.mipLevels)
                    range.baseArrayLayer(0)
                    range.layerCount(image.layers)
                }

            // Records one image barrier with no dependency flags and no global or buffer memory
            // barriers.
            VK10.vkCmdPipelineBarrier(
                commandBuffer,
                sourceStage,
                destinationStage,
                0,
                null,
                null,
                barrier,
            )
            // Written only after a barrier is actually recorded; the early return skips this.
            image.currentLayout = newLayout
        }
    }
}
