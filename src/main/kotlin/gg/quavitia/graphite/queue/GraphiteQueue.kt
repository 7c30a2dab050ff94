package gg.quavitia.graphite.queue

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GpuBuffer
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.device.QueueSubmission
import net.prismclient.vulkan.api.device.submit
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.TimelineSemaphore

/**
 * Wraps a Vulkan queue and a command pool, together with the fences and
 * command buffers used to track and recycle submitted upload work.
 *
 * By default the graphics queue and command pool from [GraphiteVK] are used.
 */
class GraphiteQueue(
    val apiQueue: Queue = GraphiteVK.graphicsQueue,
    private val apiCommandPool: CommandPool = GraphiteVK.commandPool
) {
    // Reuse command buffers so upload-only work does not allocate
    // a fresh Vulkan command buffer for every submit.
    private val reusableUploadGraphiteCmdBuffers = ArrayDeque<GraphiteCmdPool.GraphiteCmdBuffer>()
    private val reusableFences = ArrayDeque<Fence>()
    private val inFlightUploads = ArrayDeque<UploadSubmission>()

    private data class UploadSubmission(
        val graphiteCmdBuffer: GraphiteCmdPool.GraphiteCmdBuffer,
        val fence: Fence?,
        val timeline: TimelineSemaphore?,
        val timelineValue: Long?,
        val uploads: List<GpuBuffer>
    )

    private fun acquireFence(): Fence {
        reusableFences.pollFirst()?.let {
            // Recycled fences come back still signaled, so they must be reset before reuse or the
            // next retire check would see them as already complete.
            it.reset()
            return it
        }
        return GraphiteVK.device.createFence(signaled = false)
    }

    /**
     * Starts a command-recording session for queue work.
     *
     * If Graphite is already recording, this returns the active Graphite command
     * buffer. Otherwise it retires finished uploads and starts a single-use
     * command buffer, reusing a recycled one when available.
     *
     * @return The Graphite command buffer that now owns the recording.
     */
    @Synchronized
    fun beginCommands(): GraphiteCmdPool.GraphiteCmdBuffer {
        // While Graphite is recording, its active buffer is returned and no finished uploads are
        // retired on this path.
        if (GraphiteInterop.isRecording()) {
            return GraphiteCmdPool.current()
        }

        retireCompletedUploads()

        val reusableCmdBuffer = if (reusableUploadGraphiteCmdBuffers.isEmpty()) null else reusableUploadGraphiteCmdBuffers.removeFirst()
        return GraphiteCmdPool.singleUse(
            pool = apiCommandPool,
            buffer = reusableCmdBuffer
        )
    }

    /**
     * Submits recorded command work to the Vulkan queue.
     *
     * Completion is tracked either through the given timeline semaphore and
     * value or, when no timeline signal is requested, through a pooled fence.
     * The uploads are closed once the submission has completed.
     *
     * @return `1` when work was submitted, `0` when there was no buffer or nothing was recorded.
     */
    @Synchronized
    fun submitCommands(
        graphiteCmdBuffer: GraphiteCmdPool.GraphiteCmdBuffer?,
        uploads: List<GpuBuffer> = emptyList(),
        signalSemaphore: TimelineSemaphore? = null,
        signalValue: Long? = null
    ): Long {
        // Retiring runs before the early returns, so even a call with no buffer or nothing
        // recorded frees finished uploads.
        retireCompletedUploads()
        val buffer = graphiteCmdBuffer ?: return 0

        val recorded = buffer.endRecording() ?: return 0

        val timelineSignal = when {
            // A timeline signal needs both the semaphore and the value; if only one is given,
            // completion falls back to a pooled fence.
            signalSemaphore != null && signalValue != null -> SemaphoreSignal(signalSemaphore, signalValue)
            else -> null
        }

        // A fence is only needed when there is no timeline signal to track completion.
        val fence = if (timelineSignal == null) acquireFence() else null
        val signals = if (timelineSignal != null) listOf(timelineSignal) else emptyList()
        // @Synchronized only covers this instance, so this shared lock also serializes other
        // GraphiteQueue instances and callers that use the same raw queue.
        withQueueLock(apiQueue) {
            apiQueue.submit(
                submissions = listOf(
                    QueueSubmission(
                        commandBuffers = listOf(recorded),
                        signalSemaphores = signals
                    )
                ),
                fence = fence
            )
        }
        inFlightUploads.addLast(
            UploadSubmission(
                graphiteCmdBuffer = buffer,
                fence = fence,
                timeline = signalSemaphore.takeIf { timelineSignal != null },
                timelineValue = signalValue,
                uploads = uploads
            )
        )

        return 1
    }

    private fun retireCompletedUploads() {
        val iterator = inFlightUploads.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val completed = when {
                // A timeline entry is done once the counter reaches its value, e.g. a value of 5
                // completes when the semaphore reads 5 or more.
                entry.timeline != null && entry.timelineValue != null -> entry.timeline.value() >= entry.timelineValue
                entry.fence != null -> entry.fence.isSignaled
                else -> true
            }
            // The scan continues past unfinished entries because fence and timeline entries can
            // complete in any order.
            if (!completed) continue

            // Uploads are closed only after the GPU has finished, so their buffers stay alive
            // while the submission reads them.
            entry.uploads.forEach(GpuBuffer::close)
            reusableUploadGraphiteCmdBuffers.addLast(entry.graphiteCmdBuffer)
            entry.fence?.let(reusableFences::addLast)
            iterator.remove()
        }
    }

    companion object {
        val QUEUE_LOCKS = ConcurrentHashMap<Long, Any>()

        fun queueAddress(queue: Queue): Long = RawHandles.vkQueue(queue).address()

        /**
         * Performs queue work under a process-wide lock for the target Vulkan queue.
         *
         * Locks are keyed by the raw queue handle, so every caller touching the
         * same real queue is serialized.
         */
        fun withQueueLock(queue: Queue, action: Runnable) {
            withQueueLock(queueAddress(queue), action)
        }

        fun withQueueLock(queueAddress: Long, action: Runnable) {
            // computeIfAbsent is atomic, so concurrent callers for one address always get the same
            // lock object.
            val lock = QUEUE_LOCKS.computeIfAbsent(queueAddress) { Any() }
            synchronized(lock) {
                action.run()
            }
        }
    }
}
