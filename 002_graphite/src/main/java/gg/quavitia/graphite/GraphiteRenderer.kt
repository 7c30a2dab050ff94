package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipelineFactory
import gg.quavitia.graphite.pipeline.RuntimePipelineCache
import gg.quavitia.graphite.pipeline.StateKey
import net.minecraft.unmapped.C_26773790

object GraphiteRenderer {
    private val runtimePipelines = RuntimePipelineCache<RuntimeGraphicsPipeline>()
    private val pipelineFactory = RuntimeGraphicsPipelineFactory()

    fun initialize() {
        GraphiteVK.getInstance()
    }

    fun beginFrame() {
        initialize()

        // A repeated beginFrame within the same frame must not acquire a second image.
        if (FrameManager.isRecording) {
            return
        }

        FrameManager.acquireNextImage()

        // Recording can still be off after the acquire, so draw setup runs only once recording has
        // actually started.
        if (FrameManager.isRecording) {
            GraphiteDraw.beginFrame()
        }
    }

    fun endFrame() {
        if (FrameManager.isRecording) {
            FrameManager.endAndSubmit()
        }
    }

    fun isRecording(): Boolean = FrameManager.isRecording

    fun captureState(
        shaderKey: String,
        vertexFormat: C_26773790,
    ): StateKey {
        return StateKey.capture(shaderKey, vertexFormat)
    }

    fun getOrCreatePipeline(
        shaderKey: String,
        vertexFormat: C_26773790,
    ): RuntimeGraphicsPipeline {
        // Pipelines are cached per captured state key, and the factory is only called for a key
        // that is not cached yet.
        return runtimePipelines.getOrCreate(captureState(shaderKey, vertexFormat)) { key ->
            pipelineFactory.create(key, vertexFormat)
        }
    }

    fun invalidatePipelines(onRemove: (RuntimeGraphicsPipeline) -> Unit = {}) {
        runtimePipelines.clear(onRemove)
    }
}
