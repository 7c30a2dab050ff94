/*
 * Copies GPU images: it reads an image back into native memory, prepares an image for sampling,
 * and blits between a texture and the main color attachment. The readback path records into an
 * immediate command buffer, submits it and waits, then copies the staging buffer to the caller's
 * pointer. The two main-image methods instead record into the current frame's `cmd`. They end main
 * rendering first, then move the main image between layouts with explicit barriers. After each
 * barrier they update the layout tracked by FrameManager, so the next barrier uses the correct old
 * layout. Both finish with the main image back in ColorAttachmentOptimal.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers

import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.blitImage
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.BufferUsage
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Offset3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.ImageBlit
import net.prismclient.vulkan.api.types.transfer.ImageSubresourceLayers

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkBufferImageCopy

/**
 * Utility operations on [GraphiteImage]s: readback into native memory, mipmap
 * preparation and blits to and from the main color attachment.
 */
object ImageUtil {
    /**
     * Copies [image] into the native memory at [destinationPointer].
     *
     * Does nothing when [destinationPointer] is null. This helper does not free
     * the destination pointer.
     */
    fun downloadTexture(image: GraphiteImage, destinationPointer: Long) {
        // The null check comes before anything is allocated, so this early return has nothing to
        // release.
        if (destinationPointer == NULL) return
        // The staging buffer is sized by image.byteSize(). The copy below writes a tightly packed
        // mip 0 of width by height texels, so byteCount must cover at least that much.
        val staging = GpuBuffer(BufferUsage.transferDestination)
        val byteCount = image.byteSize()
        staging.allocate(byteCount)

        // Commands recorded from here on go into the immediate buffer and are only executed by
        // submitCommandsAndWait further down.
        val commandBuffer = ImmediateCommandBuffers.getOrStartCommandBuffer()

        // Without a recorder no copy can be recorded. The staging buffer is closed and the
        // destination memory is left untouched.
        val recorder = commandBuffer.recorder ?: run {
            staging.close()
            return
        }
        // The copy below names TRANSFER_SRC_OPTIMAL as the image layout, so the image must first
        // be moved into that layout with transfer-read access.
        image.transitionTo(
            recorder,
            ImageLayout.TransferSourceOptimal,
            PipelineStageMask.transfer,
            AccessMask.transferRead
        )
        // The region struct lives on the MemoryStack and is freed when this block ends. That is
        // why the copy command is recorded inside the block.
        MemoryStack.stackPush().use { stack ->
            VkBufferImageCopy.calloc(1, stack).apply(0) {
                it.apply {
                    bufferOffset(0L)
                    // Under Vulkan's rules, a row length and image height of 0 mean the buffer
                    // rows are tightly packed by the image extent.
                    bufferRowLength(0)
                    bufferImageHeight(0)
                    // Only the color aspect of mip level 0, array layer 0 is copied.
                    imageSubresource { subresource ->
                        subresource.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                        subresource.mipLevel(0)
                        subresource.baseArrayLayer(0)
                        subresource.layerCount(1)
                    }
                    imageOffset { offset ->
                        offset.set(0, 0, 0)
                    }
                    // The extent covers the full image with depth 1. For example, a 64x32 image
                    // yields 2048 texels in the buffer.
                    imageExtent { extent ->
                        extent.set(image.width, image.height, 1)
                    }
                }
            }.also { regions ->
                VK10.vkCmdCopyImageToBuffer(
                    requireNotNull(commandBuffer.handle),
                    RawHandles.image(image.apiImage()),
                    VK10.VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    RawHandles.buffer(staging.handle),
                    regions
                )
            }
        }
        // Waiting here blocks until the GPU has finished the copy, so the staging memory is
        // complete before it is read.
        ImmediateCommandBuffers.submitCommandsAndWait()
        // Exactly byteCount bytes are written, so the caller's memory at destinationPointer must
        // hold at least that many.
        staging.read(destinationPointer, byteCount)
        staging.close()
    }

    /**
     * Placeholder for mipmap generation.
     *
     * The current implementation only transitions [image] to a shader-readable
     * layout.
     */
    fun generateMipmaps(image: GraphiteImage) {
        // TODO: Need to use blits to generate mipmaps on the GPU
        image.readOnlyLayout()
    }

    /**
     * Copies the current main color attachment into [destination], then
     * transitions [destination] for shader reads.
     *
     * Returns `true` when the copy was recorded successfully. Returns `false`
     * when no frame is recording or when there is no active color attachment
     * image.
     */
    fun copyMainColorTo(destination: GraphiteImage): Boolean {
        // Both early returns happen before any barrier or layout change, so a false result leaves
        // frame state unchanged.
        if (!GraphiteRenderer.isRecording()) return false

        val currentMainColorImage = FrameManager.currentMainColorImage ?: return false
        val mainImage = currentMainColorImage
        // Vulkan does not allow blits inside a render pass instance, so the main image's rendering
        // must be ended before the transfer commands are recorded.
        FrameManager.endMainRendering()
        val recorder = cmd
        // The wait side of this barrier is derived from the tracked layout. For example,
        // ColorAttachmentOptimal waits on colorAttachmentOutput with color read and write access.
        // Undefined or PresentSource has no prior access to wait on, so its stage is bottomOfPipe
        // or topOfPipe with no access.
        recorder.pipelineBarrier(
            listOf(
                ImageBarrier(
                    mainImage,
                    FrameManager.currentColorLayout,
                    ImageLayout.TransferSourceOptimal,
                    when (FrameManager.currentColorLayout) {
                        ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.colorAttachmentOutput
                        ImageLayout.TransferSourceOptimal,
                        ImageLayout.TransferDestinationOptimal -> PipelineStageMask.transfer

                        ImageLayout.PresentSource -> PipelineStageMask.bottomOfPipe
                        ImageLayout.Undefined -> PipelineStageMask.topOfPipe
                        else -> PipelineStageMask.topOfPipe
                    },
                    PipelineStageMask.transfer,
                    when (FrameManager.currentColorLayout) {
                        ImageLayout.ColorAttachmentOptimal ->
                            AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite

                        ImageLayout.TransferSourceOptimal -> AccessMask.transferRead
                        ImageLayout.TransferDestinationOptimal -> AccessMask.transferWrite
                        ImageLayout.PresentSource,
                        ImageLayout.Undefined -> AccessMask.none

                        else -> AccessMask.none
                    },
                    AccessMask.transferRead,
                    ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
                )
            )
        )
        // The tracked layout must match the image's real layout, because later barriers read it as
        // their old layout.
        FrameManager.updateColorLayout(ImageLayout.TransferSourceOptimal)
        // The destination needs TransferDestinationOptimal because the blit names that layout for
        // its target.
        destination.transitionTo(
            cmd,
            ImageLayout.TransferDestinationOptimal,
            PipelineStageMask.transfer,
            AccessMask.transferWrite
        )
        // Both rectangles use the destination's size, so the top-left destination-sized area of
        // the main image is copied 1:1. For example, a 256x128 destination copies (0,0)-(256,128)
        // without scaling.
        blitImage(
            cmd,
            mainImage,
            ImageLayout.TransferSourceOptimal,
            destination.apiImage(),
            ImageLayout.TransferDestinationOptimal,
            listOf(
                ImageBlit(
                    source = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    sourceRange = Offset3D(0, 0, 0) to Offset3D(destination.width, destination.height, 1),
                    destination = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    destinationRange = Offset3D(0, 0, 0) to Offset3D(destination.width, destination.height, 1),
                )
            )
        )

        // The copied texture is left ready for fragment-shader sampling.
        destination.transitionTo(cmd, ImageLayout.ShaderReadOnlyOptimal, PipelineStageMask.fragmentShader, AccessMask.shaderRead)
        // Color attachment writes to the main image must wait until the blit has finished reading
        // it.
        cmd.pipelineBarrier(
            listOf(
                ImageBarrier(
                    mainImage,
                    ImageLayout.TransferSourceOptimal,
                    ImageLayout.ColorAttachmentOptimal,
                    PipelineStageMask.transfer,
                    PipelineStageMask.colorAttachmentOutput,
                    AccessMask.transferRead,
                    AccessMask.colorAttachmentWrite,
                    ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
                )
            )
        )
        // The tracked layout now matches the barrier above, so the next user of the main image
        // starts from ColorAttachmentOptimal.
        FrameManager.updateColorLayout(ImageLayout.ColorAttachmentOptimal)
        return true
    }

    /**
     * Blits a rectangle from [source] into the current main color attachment.
     *
     * This function does nothing when no frame is recording or when there is
     * no active color attachment image.
     */
    fun blitFramebuffer(
        source: GraphiteImage,
        srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int,
        dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int
    ) {
        // Returning here records nothing and leaves the tracked layout unchanged.
        if (!GraphiteRenderer.isRecording()) {
            return
        }

        val currentMainColorImage = FrameManager.currentMainColorImage
        if (currentMainColorImage == null) {
            return
        }
        val mainImage = currentMainColorImage

        // Rendering to the main image is ended here for the same reason as in copyMainColorTo: the
        // blit has to be recorded outside a render pass instance.
        FrameManager.endMainRendering()
        // The source must be in TransferSourceOptimal, the layout the blit below names for it.
        source.transitionTo(cmd, ImageLayout.TransferSourceOptimal, PipelineStageMask.transfer, AccessMask.transferRead)

        val recorder = cmd
        // This uses the same layout-to-stage and layout-to-access mapping as copyMainColorTo, but
        // the new layout is TransferDestinationOptimal with transferWrite, because the main image
        // is the target here.
        recorder.pipelineBarrier(
            listOf(
                ImageBarrier(
                    mainImage,
                    FrameManager.currentColorLayout,
                    ImageLayout.TransferDestinationOptimal,
                    when (FrameManager.currentColorLayout) {
                        ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.colorAttachmentOutput
                        ImageLayout.TransferSourceOptimal,
                        ImageLayout.TransferDestinationOptimal -> PipelineStageMask.transfer

                        ImageLayout.PresentSource -> PipelineStageMask.bottomOfPipe
                        ImageLayout.Undefined -> PipelineStageMask.topOfPipe
                        else -> PipelineStageMask.topOfPipe
                    },
                    PipelineStageMask.transfer,
                    when (FrameManager.currentColorLayout) {
                        ImageLayout.ColorAttachmentOptimal ->
                            AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite

                        ImageLayout.TransferSourceOptimal -> AccessMask.transferRead
                        ImageLayout.TransferDestinationOptimal -> AccessMask.transferWrite
                        ImageLayout.PresentSource,
                        ImageLayout.Undefined -> AccessMask.none

                        else -> AccessMask.none
                    },
                    AccessMask.transferWrite,
                    ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
                )
            )
        )
        // Recording TransferDestinationOptimal keeps the tracked layout in step with the barrier
        // above.
        FrameManager.updateColorLayout(ImageLayout.TransferDestinationOptimal)

        // Each rectangle is given by two corners, and the blit scales when their sizes differ. For
        // example, src (0,0)-(100,100) into dst (0,0)-(200,200) doubles the size. Reversed corners
        // flip the image along that axis.
        blitImage(
            cmd,
            source.apiImage(),
            ImageLayout.TransferSourceOptimal,
            mainImage,
            ImageLayout.TransferDestinationOptimal,
            listOf(
                ImageBlit(
                    source = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    sourceRange = Offset3D(srcX0, srcY0, 0) to Offset3D(srcX1, srcY1, 1),
                    destination = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    destinationRange = Offset3D(dstX0, dstY0, 0) to Offset3D(dstX1, dstY1, 1),
                )
            )
        )

        // The blit's writes must finish before color attachment loads and writes to the main image
        // resume.
        cmd.pipelineBarrier(
            listOf(
                ImageBarrier(
                    mainImage,
                    ImageLayout.TransferDestinationOptimal,
                    ImageLayout.ColorAttachmentOptimal,
                    PipelineStageMask.transfer,
                    PipelineStageMask.colorAttachmentOutput,
                    AccessMask.transferWrite,
                    AccessMask.colorAttachmentRead + AccessMask.colorAttachmentWrite,
                    ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
                )
            )
        )
        // The main image ends up in ColorAttachmentOptimal again, and the tracked layout is
        // updated to match.
        FrameManager.updateColorLayout(ImageLayout.ColorAttachmentOptimal)
    }
}
