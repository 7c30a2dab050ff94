package gg.quavitia.graphite.render.imr

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.queue.GraphiteCmdPool
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.textures.GraphiteImage
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import net.prismclient.vulkan.api.sync.TimelineSemaphore

object ImmediateCommandBuffers {

    private val graphiteQueue = DeviceManager.transferGraphiteQueue
    private fun runsOnDedicatedQueue(): Boolean =
        graphiteQueue.apiQueue.familyIndex != GraphiteVK.graphicsQueue.familyIndex

    val uploadTimeline = GraphiteVK.device.createTimelineSemaphore(0)

    private val nextUploadValue = AtomicLong(0)
    private val lastSubmittedValue = AtomicLong(0)
    private val lastPreparedValue = AtomicLong(0)
    /**
     * One open buffer gathers immediate commands until the next submit.
     */
    private var currentCmdBuffer: GraphiteCmdPool.GraphiteCmdBuffer? = null

    fun submitCommands() {
        submitCommands(false)
    }

    fun submitCommandsAndWait() {
        submitCommands(true)
    }

    private fun submitCommands(waitForCompletion: Boolean): Long {
        // With nothing recorded, nothing is submitted and no timeline value is consumed. Taken and
        // cleared under the lock, so no two threads submit one buffer and the next
        // getOrStartCommandBuffer begins a fresh buffer.
        val commandBuffer = synchronized(this) {
            currentCmdBuffer.also { currentCmdBuffer = null }
        } ?: return 0L
        // Inside a frame the commands went into the frame's own buffer, which the frame submits. A
        // wait sends what the frame recorded so far to the queue and waits for it.
        if (commandBuffer.isFrame) {
            if (waitForCompletion && FrameManager.flushForExternalRenderer()) GraphiteVK.device.waitIdle()
            return 0L
        }
        val uploads = GraphiteImage.drainPendingImmediateUploads()
        // Each submit signals a new, strictly increasing timeline value.
        val signalValue = nextUploadValue.incrementAndGet()
        graphiteQueue.submitCommands(
            commandBuffer,
            uploads,
            signalSemaphore = uploadTimeline,
            signalValue = signalValue,
        )
        // Max keeps the recorded value monotonic if concurrent submits update it out of order.
        lastSubmittedValue.accumulateAndGet(signalValue) { current, update -> max(current, update) }
        if (waitForCompletion) {
            uploadTimeline.waitFor(signalValue, Long.MAX_VALUE)
            lastPreparedValue.accumulateAndGet(signalValue) { current, update -> max(current, update) }
        }
        // A wait value is returned only when uploads use a separate queue family; 0 means none.
        return if (runsOnDedicatedQueue()) signalValue else 0L
    }

    @Synchronized
    fun getOrStartCommandBuffer(): GraphiteCmdPool.GraphiteCmdBuffer {
        if (currentCmdBuffer == null) {
            currentCmdBuffer = graphiteQueue.beginCommands()
        }
        return currentCmdBuffer!!
    }

    fun getCommandBuffer() = currentCmdBuffer

    fun prepareUploadsForFrameSubmit(): Long {
        val submittedValue = submitCommands(false)
        if (!runsOnDedicatedQueue()) return 0L
        // This also covers earlier submits: with nothing pending now but 5 submitted before, the
        // wait is on 5.
        val waitValue = max(submittedValue, lastSubmittedValue.get())
        // Only the first caller to advance the prepared value gets it back to wait on
        // Advance lastPreparedValue monotonically; 0 means the frame already waits on this value
        while (true) {
            val previous = lastPreparedValue.get()
            // This value was already handed out or already waited for.
            if (waitValue <= previous) return 0L
            if (lastPreparedValue.compareAndSet(previous, waitValue)) {
                return waitValue
            }
        }
    }

}
