package gg.quavitia.graphite.queue

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.qol.cmd
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import org.lwjgl.vulkan.VkCommandBuffer

object GraphiteCmdPool {

    /**
     * A command buffer that GraphiteQueue records into. The frame's own buffer is wrapped without
     * one of its own, so ending it gives nothing to submit: the frame submits it.
     */
    class GraphiteCmdBuffer internal constructor(private val commandBuffer: CommandBuffer?) {
        var recorder: CommandRecorder? = null
            private set

        val handle: VkCommandBuffer?
            get() = commandBuffer?.handle ?: recorder?.handle

        /**
         * True for the frame's own buffer, which the frame submits.
         */
        val isFrame: Boolean
            get() = commandBuffer == null

        internal fun begin(): GraphiteCmdBuffer {
            val buffer = checkNotNull(commandBuffer)
            buffer.reset()
            recorder = buffer.begin()
            return this
        }

        /**
         * Returns the ended command buffer, or null for the frame's buffer or when nothing was begun.
         */
        fun endRecording(): CommandBuffer? {
            if (commandBuffer == null) return null
            val active = recorder ?: return null
            recorder = null
            return active.end()
        }

        /**
         * Transfers and barriers cannot be recorded inside a render pass, so the frame's pass ends first.
         */
        internal fun wrapFrame(): GraphiteCmdBuffer {
            FrameManager.endMainRendering()
            recorder = cmd
            return this
        }
    }

    /**
     * The frame's recording command buffer.
     */
    fun current(): GraphiteCmdBuffer = GraphiteCmdBuffer(null).wrapFrame()

    /**
     * Begins a one-time buffer from the pool, reusing the given buffer when it came from the same pool.
     */
    fun singleUse(pool: CommandPool, buffer: GraphiteCmdBuffer?): GraphiteCmdBuffer =
        (buffer ?: GraphiteCmdBuffer(pool.allocatePrimary())).begin()
}
