package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipelineFactory
import gg.quavitia.graphite.pipeline.RuntimePipelineCache
import gg.quavitia.graphite.pipeline.StateKey
import gg.quavitia.graphite.utils.FrameProfiler

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.enum_.Format

object GraphiteRenderer {
    private val runtimePipelines = RuntimePipelineCache<RuntimeGraphicsPipeline>()
    private val pipelineFactory = RuntimeGraphicsPipelineFactory()
    private var memoPipeline: RuntimeGraphicsPipeline? = null
    private var memoShaderKey: String? = null
    private var memoVertexFormat: C_26773790? = null
    private var memoAssemblyRasterState = 0
    private var memoBlendState = 0
    private var memoDepthState = 0
    private var memoLogicOpState = 0
    private var memoColorMask = 0
    private var memoColorFormat: Format? = null
    private var memoDepthFormat: Format? = null

    /**
     * Reading the instance forces GraphiteVK to initialize. The value itself is discarded.
     */
    fun initialize() {
        GraphiteVK.instance
    }

    fun beginFrame() {
        initialize()
        // A second call in the same frame returns here instead of acquiring another image.
        // A repeated beginFrame within the same frame must not acquire a second image.
        if (FrameManager.isRecording()) {
            return
        }
        FrameProfiler.onFrameStart()
        val acquireStart = FrameProfiler.begin()
        FrameManager.acquireNextImage()
        FrameProfiler.end("acquire", acquireStart)
        // Acquisition may leave no frame recording. Per-frame draw state is only started once
        // recording has begun.
        // Recording can still be off after the acquire, so draw setup runs only once recording has
        // actually started.
        if (FrameManager.isRecording()) {
            GraphiteDraw.beginFrame()
        }
    }

    fun endFrame() {
        if (FrameManager.isRecording()) {
            FrameManager.endAndSubmit()
        }
    }

    fun isRecording(): Boolean = FrameManager.isRecording()

    fun captureState(shaderKey: String, vertexFormat: C_26773790): StateKey {
        return StateKey.capture(shaderKey, vertexFormat)
    }

    fun getOrCreatePipeline(shaderKey: String, vertexFormat: C_26773790): RuntimeGraphicsPipeline {
        val assemblyRasterState = PipelineState.assemblyRasterState
        val blendState = PipelineState.blendState
        val depthState = PipelineState.depthState
        val logicOpState = PipelineState.logicOpState
        val colorMask = RenderState.getColorMask()
        val colorFormat = FrameManager.currentColorFormat
        val depthFormat = FrameManager.currentDepthFormat
        // Fast path: the same shader key, the identical vertex format instance, and matching state
        // and formats return the last pipeline without building a StateKey or doing a cache
        // lookup.
        val memo = memoPipeline
        if (memo != null
            && memoShaderKey == shaderKey
            && memoVertexFormat === vertexFormat
            && memoAssemblyRasterState == assemblyRasterState
            && memoBlendState == blendState
            && memoDepthState == depthState
            && memoLogicOpState == logicOpState
            && memoColorMask == colorMask
            && memoColorFormat == colorFormat
            && memoDepthFormat == depthFormat
        ) {
            return memo
        }

        // A memo miss goes to the cache keyed by the captured state. The factory runs only when
        // that key is absent, and each creation is counted and timed.
        // Pipelines are cached per captured state key, and the factory is only called for a key
        // that is not cached yet.
        val pipeline = runtimePipelines.getOrCreate(captureState(shaderKey, vertexFormat)) { key ->
            val createStart = FrameProfiler.begin()
            FrameProfiler.count("pipeline.creates")
            pipelineFactory.create(key, vertexFormat).also {
                FrameProfiler.end("pipeline.create", createStart)
            }
        }
        memoPipeline = pipeline
        memoShaderKey = shaderKey
        memoVertexFormat = vertexFormat
        memoAssemblyRasterState = assemblyRasterState
        memoBlendState = blendState
        memoDepthState = depthState
        memoLogicOpState = logicOpState
        memoColorMask = colorMask
        memoColorFormat = colorFormat
        memoDepthFormat = depthFormat
        return pipeline
    }

    /**
     * The integer memo fields are left as they are. Nulling memoPipeline already disables the fast
     * path until a new pipeline is stored.
     */
    fun invalidatePipelines(onRemove: (RuntimeGraphicsPipeline) -> Unit = { }) {
        GraphiteDraw.resetDescriptorCaches()
        runtimePipelines.clear(onRemove)
        memoPipeline = null
        memoShaderKey = null
        memoVertexFormat = null
        memoColorFormat = null
        memoDepthFormat = null
    }
}
