package gg.quavitia.graphite.render.imr

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.queue.GraphiteCmdPool.GraphiteCmdBuffer
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.textures.GraphiteImage
import java.util.concurrent.atomic.AtomicLong
import net.prismclient.vulkan.api.sync.TimelineSemaphore

object ImmediateCommandBuffers {
    private val graphiteQueue: GraphiteQueue = DeviceManager.getTransferGraphiteQueue()
    /**
     * One open buffer gathers immediate commands until the next submit.
     */
    private var currentCmdBuffer: GraphiteCmdBuffer? = null

    val uploadTimeline: TimelineSemaphore = GraphiteVK.device.createTimelineSemaphore(0L)

    private val nextUploadValue = AtomicLong()
    private val lastSubmittedValue = AtomicLong()
    private val lastPreparedValue = AtomicLong()

    fun submitCommands() {
        submitCommands(waitForCompletion = false)
    }

    fun submitCommandsAndWait() {
        submitCommands(waitForCompletion = true)
    }

    private fun submitCommands(waitForCompletion: Boolean): Long {
        // Returns 0 without submitting when nothing was recorded.
        val cmdBuffer = currentCmdBuffer ?: return 0L

        // Cleared first so the next getOrStartCommandBuffer begins a fresh buffer.
        this.currentCmdBuffer = null
        val uploads = GraphiteImage.drainPendingImmediateUploads()
        // Each submit signals a new, strictly increasing timeline value.
        val signalValue = nextUploadValue.incrementAndGet()
        graphiteQueue.submitCommands(cmdBuffer, uploads, uploadTimeline, signalValue)
        // maxOf keeps the value from moving backwards if submits overlap.
        lastSubmittedValue.accumulateAndGet(signalValue, ::maxOf)
        if (waitForCompletion) {
            uploadTimeline.waitFor(signalValue, Long.MAX_VALUE)
            lastPreparedValue.accumulateAndGet(signalValue, ::maxOf)
        }
        // Without a dedicated transfer queue, callers get 0, meaning nothing to wait on.
        return if (DeviceManager.hasDedicatedTransferQueue()) signalValue else 0L
    }

    fun getOrStartCommandBuffer(): GraphiteCmdBuffer {
        if (currentCmdBuffer == null) {
            currentCmdBuffer = graphiteQueue.beginCommands()
        }
        return currentCmdBuffer!!
    }

    val commandBuffer: GraphiteCmdBuffer?
        get() = currentCmdBuffer

    fun prepareUploadsForFrameSubmit(): Long {
        val submittedSignal = submitCommands(waitForCompletion = false)
        if (!DeviceManager.hasDedicatedTransferQueue()) return 0L

        // Includes earlier submits. Example: submittedSignal 0 and lastSubmittedValue 5 give 5; a
        // second call then returns 0.
        val waitValue = maxOf(submittedSignal, lastSubmittedValue.get())

        // Advance lastPreparedValue monotonically; 0 means the frame already waits on this value
        while (true) {
            val prevValue = lastPreparedValue.get()
            if (waitValue <= prevValue) return 0L
            if (lastPreparedValue.compareAndSet(prevValue, waitValue)) return waitValue
        }
    }
}
