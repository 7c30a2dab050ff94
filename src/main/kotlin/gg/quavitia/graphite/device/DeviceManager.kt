/*
 * Exposes the upload queues: a GraphiteQueue built from the graphics queue and command pool, and
 * the raw upload queue for worker threads.
 */
package gg.quavitia.graphite.device

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.queue.GraphiteQueue

import net.prismclient.vulkan.api.device.Queue

object DeviceManager {

    @JvmStatic
    val transferGraphiteQueue: GraphiteQueue = GraphiteQueue(GraphiteVK.graphicsQueue, GraphiteVK.commandPool)

    @JvmStatic
    val workerTransferQueue: Queue = GraphiteVK.uploadQueue

    @JvmStatic
    fun hasDedicatedTransferQueue(): Boolean =
        GraphiteVK.uploadQueue.familyIndex != GraphiteVK.graphicsQueue.familyIndex
}
