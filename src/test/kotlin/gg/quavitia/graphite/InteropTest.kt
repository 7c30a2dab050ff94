/*
 * Exercises GraphiteInterop the way another renderer would use it within the game's frame:
 * recording into the frame's command buffer against the swapchain colour view, flushing mid-frame,
 * holding the graphics queue lock, deferring releases until frames in flight finish and sharing
 * world memory pools. Window.capture runs a block inside one frame and returns that frame's
 * pixels, and Game.frames drives further loop passes. HostBuffer gives tests a host-mapped buffer
 * that GPU fills write into, so results can be read back on the CPU once the work has completed.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.util.vma.Vma.*
import org.lwjgl.util.vma.VmaAllocationCreateInfo
import org.lwjgl.util.vma.VmaAllocationInfo
import org.lwjgl.vulkan.KHRDynamicRendering.vkCmdBeginRenderingKHR
import org.lwjgl.vulkan.KHRDynamicRendering.vkCmdEndRenderingKHR
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkRenderingAttachmentInfo
import org.lwjgl.vulkan.VkRenderingInfo
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Another renderer working in the game's frame through GraphiteInterop.
 */
@ExtendWith(InGame::class)
class InteropTest {
    /** Clears the frame's colour view to [rgb] in a rendering of its own, as an external renderer would. */
    private fun externalClear(rgb: Int) {
        // Comes before any recording against the colour view, so the swapchain attachments are
        // ready for the rendering below.
        GraphiteInterop.prepareSwapchainAttachmentsForRendering()
        MemoryStack.stackPush().use { stack ->
            val attachment = VkRenderingAttachmentInfo.calloc(1, stack).`sType$Default`()
                .imageView(GraphiteInterop.swapchainColorView())
                .imageLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                .loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR)
                .storeOp(VK_ATTACHMENT_STORE_OP_STORE)
            // Each channel of 0xRRGGBB is shifted down and scaled to 0..1: 0x20C060 gives red
            // 32/255 ≈ 0.125, green 192/255 ≈ 0.753 and blue 96/255 ≈ 0.376, with alpha fixed at
            // 1.
            attachment.clearValue().color()
                .float32(0, (rgb shr 16 and 0xFF) / 255f).float32(1, (rgb shr 8 and 0xFF) / 255f)
                .float32(2, (rgb and 0xFF) / 255f).float32(3, 1f)
            val info = VkRenderingInfo.calloc(stack).`sType$Default`().layerCount(1).pColorAttachments(attachment)
            // The offset stays zero from calloc, so the render area covers the whole swapchain and
            // the clear reaches every pixel.
            info.renderArea().extent().set(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight())
            val cmd = GraphiteInterop.commandBuffer()!!
            // Begin and end below are the KHR extension calls, so the test requires the extension
            // path to be the one in use.
            assertTrue(GraphiteInterop.useDynamicRenderingExtension())
            // An empty rendering is enough: the clear load op runs as the rendering begins and the
            // store op keeps the result.
            vkCmdBeginRenderingKHR(cmd, info)
            vkCmdEndRenderingKHR(cmd)
        }
    }

    /** A host-visible buffer of [ints] ints from the mod's allocator, read and freed by the caller. */
    private class HostBuffer(ints: Int) {
        val buffer: Long
        val allocation: Long
        /**
         * Host address of the allocation, filled in because it is created persistently mapped.
         */
        val mapped: Long

        init {
            MemoryStack.stackPush().use { stack ->
                val info = VkBufferCreateInfo.calloc(stack).`sType$Default`().size(ints * 4L)
                    .usage(VK_BUFFER_USAGE_TRANSFER_DST_BIT)
                // HOST_ACCESS_RANDOM asks for memory the CPU can read back, and MAPPED keeps it
                // mapped so pMappedData is set.
                val allocationInfo = VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_AUTO)
                    .flags(VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT or VMA_ALLOCATION_CREATE_MAPPED_BIT)
                val pBuffer = stack.mallocLong(1)
                val pAllocation = stack.mallocPointer(1)
                val result = VmaAllocationInfo.calloc(stack)
                // Any failure throws here, before the fields are assigned.
                check(vmaCreateBuffer(GraphiteInterop.allocator(), info, allocationInfo, pBuffer, pAllocation, result) == VK_SUCCESS)
                buffer = pBuffer[0]
                allocation = pAllocation[0]
                mapped = result.pMappedData()
            }
        }

        /**
         * Writes one int on the GPU; the offset and size are in bytes, so index 1 fills bytes 4 to
         * 7.
         */
        fun fill(cmd: VkCommandBuffer, index: Int, value: Int) = vkCmdFillBuffer(cmd, buffer, index * 4L, 4L, value)

        operator fun get(index: Int): Int {
            // Invalidating first makes the GPU's write visible even where the memory is not
            // host-coherent.
            vmaInvalidateAllocation(GraphiteInterop.allocator(), allocation, 0, VK_WHOLE_SIZE)
            return MemoryUtil.memGetInt(mapped + index * 4L)
        }

        /**
         * Destroys buffer and allocation together; the caller frees only after its last read.
         */
        fun free() = vmaDestroyBuffer(GraphiteInterop.allocator(), buffer, allocation)
    }

    @Test
    fun anExternalRendererClearsTheFramesColourViewThroughTheLiveHandles() {
        // Every pixel of the captured frame must carry the external clear's colour.
        val pixels = Window.capture { externalClear(0x20C060) }

        assertEquals(pixels.width * pixels.height, pixels.count(0x20C060))
    }

    @Test
    fun aFlushSubmitsWhatWasRecordedAndRecordingGoesOn() {
        // Starts the game before HostBuffer uses the mod's allocator.
        Game.minecraft
        val host = HostBuffer(2)
        var flushedBeforeTheFrameEnded = 0
        val pixels = Window.capture {
            GraphiteInterop.prepareSwapchainAttachmentsForRendering()
            val first = GraphiteInterop.commandBuffer()!!
            host.fill(first, 0, 7)
            assertTrue(GraphiteInterop.flushForExternalRenderer())
            val queue = VkQueue(GraphiteInterop.vkGraphicsQueueAddress(), GraphiteInterop.device())
            // vkQueueWaitIdle needs the queue externally synchronised, hence the lock; once idle,
            // the flushed fill of 7 has landed.
            GraphiteInterop.withGraphicsQueueLock { vkQueueWaitIdle(queue) }
            flushedBeforeTheFrameEnded = host[0]

            val next = GraphiteInterop.commandBuffer()!!
            // After a flush, recording goes on in a fresh command buffer, so its address differs
            // from the one just submitted.
            assertNotEquals(first.address(), next.address())
            host.fill(next, 1, 9)
            externalClear(0x4080C0)
        }
        // Waits for the frame's own submit before reading slot 1, which the second command buffer
        // wrote.
        FrameManager.frameTimeline.waitFor(FrameManager.lastSubmittedFrameTimelineValue(), Long.MAX_VALUE)

        // 7 read mid-frame proves the flush submitted; 9 and the clear colour prove the later
        // recording went out with the frame.
        assertEquals(7, flushedBeforeTheFrameEnded)
        assertEquals(9, host[1])
        assertEquals(pixels.width * pixels.height, pixels.count(0x4080C0))
        host.free()
    }

    @Test
    fun theQueueLockHoldsBackTheFramesSubmit() {
        Game.minecraft
        val locked = CountDownLatch(1)
        var releasedAt = 0L
        // Holds the lock for a second on another thread; the latch ensures it is taken before the
        // frame runs.
        val holder = thread {
            GraphiteInterop.withGraphicsQueueLock {
                locked.countDown()
                Thread.sleep(1000)
                releasedAt = System.nanoTime()
            }
        }
        locked.await()
        Game.frames(1)
        val frameEndedAt = System.nanoTime()
        holder.join()

        // The frame ending after the release shows its submit waited for the lock.
        assertTrue(frameEndedAt > releasedAt)
    }

    @Test
    fun aDeferredReleaseRunsOnlyOnceTheFramesInFlightAreDone() {
        var frameValue = 0L
        var completedAtRelease = -1L
        Window.capture {
            // The frame this capture submits takes the next timeline value.
            frameValue = FrameManager.lastSubmittedFrameTimelineValue() + 1
            GraphiteInterop.deferResourceRelease { completedAtRelease = FrameManager.frameTimeline.value() }
        }
        // The release must not run within the frame that deferred it.
        assertEquals(-1L, completedAtRelease)
        var frames = 0
        // Drives up to ten more frames until the release runs.
        while (completedAtRelease < 0 && frames++ < 10) Game.frames(1)

        // By the time the release runs, the timeline must have reached the deferring frame's
        // value.
        assertTrue(completedAtRelease >= frameValue, "released at $completedAtRelease, frame $frameValue")
    }

    @Test
    fun buffersOfOneMemoryTypeShareAWorldPoolThatEndingTheScopeDestroys() {
        Game.minecraft
        // Reads the allocator's JSON stats, which list named pools, then frees the string VMA
        // allocated.
        fun allocatorState() = MemoryStack.stackPush().use { stack ->
            val json = stack.mallocPointer(1)
            vmaBuildStatsString(GraphiteInterop.allocator(), json, true)
            MemoryUtil.memUTF8(json[0]).also { vmaFreeStatsString(GraphiteInterop.allocator(), MemoryUtil.memByteBufferNT1(json[0])) }
        }
        GraphiteInterop.beginWorldMemoryScope()
        MemoryStack.stackPush().use { stack ->
            val allocationInfo = VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_AUTO_PREFER_DEVICE)
            fun info(usage: Int) = VkBufferCreateInfo.calloc(stack).`sType$Default`().size(65536).usage(usage)
            val pool = GraphiteInterop.worldMemoryPoolFor(info(VK_BUFFER_USAGE_VERTEX_BUFFER_BIT), allocationInfo)
            assertNotEquals(VK_NULL_HANDLE, pool)
            // A vertex and an index buffer with the same allocation info resolve to one pool.
            assertEquals(pool, GraphiteInterop.worldMemoryPoolFor(info(VK_BUFFER_USAGE_INDEX_BUFFER_BIT), allocationInfo))
            // The name makes the pool findable in the stats string.
            vmaSetPoolName(GraphiteInterop.allocator(), pool, "interop-test-world-pool")
        }
        assertTrue(allocatorState().contains("interop-test-world-pool"))

        GraphiteInterop.endWorldMemoryScope()
        // The pool's absence is checked only after five more frames, so its destruction need not
        // be immediate.
        Game.frames(5)

        assertFalse(allocatorState().contains("interop-test-world-pool"))
    }
}
