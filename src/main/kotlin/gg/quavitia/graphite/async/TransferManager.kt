/*
 * Runs transfer work through one background worker that starts lazily on the first submit or
 * flush, and tracks how many tasks were submitted against the highest sequence reported through
 * markCompleted. Tasks and flush markers are enqueued under the same lock, so a marker's sequence
 * counts exactly the tasks ahead of it in the queue. Flush blocks on the marker's latch until it
 * is released, while drainAndWait always queues a marker, with waitForGpu set.
 */
package gg.quavitia.graphite.async

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

import net.prismclient.vulkan.api.sync.TimelineSemaphore

object TransferManager {
    private val transferWorker = TransferWorker()
    private val transferWorkerStarted = AtomicBoolean(false)
    private val submittedSequence = AtomicLong(0L)
    private val completedSequence = AtomicLong(0L)
    private val submitLock = Any()

    /**
     * Bounded at 2048 entries: put blocks when the queue is full, even while submitLock is held.
     */
    val tasks: ArrayBlockingQueue<TransferTask> = ArrayBlockingQueue(2048)

    fun startTransferWorker() {
        // compareAndSet lets only one caller start the worker, even under concurrent calls.
        if (transferWorkerStarted.compareAndSet(false, true)) {
            transferWorker.start()
        }
    }

    @JvmStatic
    fun submit(task: TransferTask) {
        startTransferWorker()
        synchronized(submitLock) {
            submittedSequence.incrementAndGet()
            enqueue(task)
        }
    }

    @JvmStatic
    fun batchTimeline(): TimelineSemaphore = transferWorker.batchTimeline

    @JvmStatic
    fun lastSubmittedBatchValue(): Long = transferWorker.lastSubmittedBatchValue()

    @JvmStatic
    fun flush() {
        awaitFlush(false)
    }

    @JvmStatic
    fun drainAndWait() {
        awaitFlush(true)
    }

    // Queues a flush marker at the current sequence and blocks until the worker releases it.
    private fun awaitFlush(waitForGpu: Boolean) {
        startTransferWorker()
        val latch: CountDownLatch
        synchronized(submitLock) {
            val sequence = submittedSequence.get()
            // Example: with 5 submitted and 5 completed, flush returns at once; with 3 completed,
            // it queues a marker with sequence 5.
            if (!waitForGpu && sequence <= completedSequence.get()) {
                return
            }
            latch = CountDownLatch(1)
            enqueue(TransferTask.FlushTransferTask(sequence, latch, waitForGpu))
        }

        try {
            latch.await()
        } catch (exception: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while flushing transfer tasks", exception)
        }
    }

    internal fun markCompleted(sequence: Long) {
        // Taking the max keeps the counter from moving backwards if reports arrive out of order.
        completedSequence.accumulateAndGet(sequence) { current, update -> Math.max(current, update) }
    }

    private fun enqueue(task: TransferTask) {
        try {
            tasks.put(task)
        } catch (exception: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while submitting transfer task", exception)
        }
    }
}
