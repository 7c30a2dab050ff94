package gg.quavitia.graphite.async

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

object TransferManager {
    private val transferWorker = TransferWorker()
    private val transferWorkerStarted = AtomicBoolean(false)
    private val submittedSequence = AtomicLong(0L)
    private val completedSequence = AtomicLong(0L)

    /**
     * Bounded at 2048 entries; put blocks submitters while the queue is full.
     */
    val tasks: ArrayBlockingQueue<TransferTask> = ArrayBlockingQueue(2048)

    fun startTransferWorker() {
        if (transferWorkerStarted.compareAndSet(false, true)) {
            transferWorker.start()
        }
    }

    @JvmStatic
    fun submit(task: TransferTask) {
        startTransferWorker()
        // The task is counted before it is queued, so a flush that starts afterwards waits for it.
        submittedSequence.incrementAndGet()
        enqueue(task)
    }

    @JvmStatic
    fun flush() {
        startTransferWorker()

        // A flush covers only tasks submitted before this read. Later submissions are not waited
        // for.
        val target = submittedSequence.get()
        if (target <= completedSequence.get()) {
            return
        }

        val latch = CountDownLatch(1)
        // The marker is queued behind every earlier task. The caller blocks until the latch is
        // released.
        enqueue(TransferTask.FlushTransferTask(target, latch))

        try {
            latch.await()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before rethrowing so callers can still see it.
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while flushing transfer tasks", e)
        }
    }

    internal fun markCompleted(sequence: Long) {
        // Taking maxOf keeps the completed sequence from moving backwards when marks arrive out of
        // order.
        completedSequence.accumulateAndGet(sequence, ::maxOf)
    }

    private fun enqueue(task: TransferTask) {
        try {
            tasks.put(task)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while submitting transfer task", e)
        }
    }
}
