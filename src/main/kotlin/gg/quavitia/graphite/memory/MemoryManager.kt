/*
 * Delays closing resources until several frames have passed. addToFreeable queues a resource with
 * a frame countdown, and each flushPendingFrees call lowers every countdown and closes the
 * resources that reach zero. The concurrent queue lets resources be added from any thread.
 */
package gg.quavitia.graphite.memory

import gg.quavitia.graphite.GraphiteVK

import java.util.concurrent.ConcurrentLinkedQueue

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object MemoryManager {

    private val logger: Logger = LogManager.getLogger("Graphite/MemoryManager")

    private data class PendingFree(val resource: AutoCloseable, var framesRemaining: Int)

    private val pendingFrees = ConcurrentLinkedQueue<PendingFree>()

    @JvmStatic
    fun getInstance(): MemoryManager = this

    fun addToFreeable(resource: AutoCloseable?) {
        if (resource != null) {
            // Keep the resource alive for as many frames as the swapchain may have in flight (at least two).
            pendingFrees.add(PendingFree(resource, GraphiteVK.swapchain.images.size.coerceAtLeast(2)))
        }
    }

    fun flushPendingFrees() {
        if (pendingFrees.isEmpty()) return

        // Entries that are kept are collected here and added back after the loop. Re-adding them
        // inside the loop would let poll return them again and never end.
        val retained = ArrayList<PendingFree>()
        while (true) {
            val pending = pendingFrees.poll() ?: break
            // The count drops before the check, so a countdown of 2 survives one flush and is
            // closed on the second.
            pending.framesRemaining--
            if (pending.framesRemaining > 0) {
                retained += pending
                continue
            }

            try {
                pending.resource.close()
            } catch (e: Exception) {
                logger.error("Failed to free deferred resource ${pending.resource}", e)
            }
        }
        retained.forEach(pendingFrees::add)
    }
}
