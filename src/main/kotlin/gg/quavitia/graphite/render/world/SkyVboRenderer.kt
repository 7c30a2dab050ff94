/*
 * Records sky draws from a vertex buffer the caller supplies into the current frame's command
 * buffer. Each draw uses a cached graphics pipeline and a cached descriptor set for the texture.
 * draw checks that a frame is recording and resolves the texture bound at unit 0, falling back to
 * a white texture. It then fetches the descriptor set and pipeline, binds both, pushes the common
 * push constants and issues a non-indexed draw. Pipelines are keyed by the frame's color format,
 * depth format and blend mode, and descriptor sets by image view and sampler. The descriptor set
 * layout is created lazily by whichever path needs it first and is then shared by every pool and
 * pipeline layout.
 */
package gg.quavitia.graphite.render.world

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.ShaderLibrary
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.direct.DirectPushConstants
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.slang.SlangStage

import java.util.concurrent.ConcurrentHashMap

import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorPoolSize
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutBinding
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.descriptor.ImageDescriptorInfo
import net.prismclient.vulkan.api.pipeline.BlendFactor
import net.prismclient.vulkan.api.pipeline.ColorBlendAttachmentState
import net.prismclient.vulkan.api.pipeline.ColorBlendState
import net.prismclient.vulkan.api.pipeline.CompareOperation
import net.prismclient.vulkan.api.pipeline.CullMode
import net.prismclient.vulkan.api.pipeline.DepthStencilState
import net.prismclient.vulkan.api.pipeline.DynamicRenderingPipelineState
import net.prismclient.vulkan.api.pipeline.FrontFace
import net.prismclient.vulkan.api.pipeline.GraphicsPipeline
import net.prismclient.vulkan.api.pipeline.GraphicsPipelineConfig
import net.prismclient.vulkan.api.pipeline.PipelineLayout
import net.prismclient.vulkan.api.pipeline.PipelineLayoutConfig
import net.prismclient.vulkan.api.pipeline.PrimitiveTopology
import net.prismclient.vulkan.api.pipeline.PushConstantRange
import net.prismclient.vulkan.api.pipeline.RasterizationState
import net.prismclient.vulkan.api.pipeline.ShaderModule
import net.prismclient.vulkan.api.pipeline.ShaderModuleInfo
import net.prismclient.vulkan.api.pipeline.ShaderStage
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.pipeline.VertexInputAttribute
import net.prismclient.vulkan.api.pipeline.VertexInputBinding
import net.prismclient.vulkan.api.pipeline.VertexInputState
import net.prismclient.vulkan.api.pipeline.createGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createPipelineLayout
import net.prismclient.vulkan.api.pipeline.createShaderModule
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout

object SkyVboRenderer {
    /**
     * Bounds both the pool's maxSets and its combined-image-sampler count. With one descriptor per
     * set, the pool runs out exactly when 256 texture keys are cached.
     */
    private const val DESCRIPTOR_SETS = 256

    private val shaderLibrary = ShaderLibrary()
    /**
     * Sets in this map are only valid while the pool they were allocated from is live, so the map
     * is cleared whenever that pool is retired.
     */
    private val descriptorSets = ConcurrentHashMap<TextureKey, DescriptorSet>()
    private var descriptorSetLayout: DescriptorSetLayout? = null
    private var descriptorPool: DescriptorPool? = null
    /**
     * An immutable map that is swapped for a new one whenever a key is added, never edited in
     * place.
     */
    private var pipelines = emptyMap<SkyPipelineKey, SkyPipeline>()

    fun draw(
        vertexBuffer: GpuBuffer,
        firstVertex: Int,
        vertexCount: Int,
        blendMode: SkyBlendMode,
    ) {
        // Outside a recording frame, or with a zero or negative count, nothing is recorded and no
        // pipeline or descriptor set is created.
        if (!FrameManager.isRecording() || vertexCount <= 0) {
            return
        }
        // The fallback means the combined-image-sampler binding always has an image, even for
        // untextured sky geometry.
        val texture = Textures.getBoundTexture(0) ?: Textures.whiteTexture
        // The descriptor declares ShaderReadOnlyOptimal, so the image is put in its read-only
        // layout first, before rendering is ensured below.
        texture.readOnlyLayout()
        val descriptor = descriptorSet(texture)
        // The pipeline depends on the frame's current attachment formats, so a change of render
        // target selects or builds a different pipeline.
        val skyPipeline = pipeline(blendMode)

        FrameManager.ensureRendering()
        FrameManager.applyViewportAndScissor()
        // Resets depth bias so a bias left over from an earlier draw does not shift the sky's
        // depth.
        FrameManager.setDepthBias(0f, 0f)
        cmd.bindGraphicsPipeline(skyPipeline.pipeline)
        // Binding a pipeline outside GraphiteDraw leaves its record of the bound pipeline stale,
        // so it is invalidated to make its next draw rebind.
        GraphiteDraw.invalidatePipelineBinding()
        cmd.bindDescriptorSets(
            pipelineLayout = skyPipeline.layout,
            descriptorSets = listOf(descriptor),
        )
        // Matches the single push constant range declared in createPipeline: offset 0,
        // COMMON_BYTES long, for all graphics stages.
        cmd.pushConstants(
            pipelineLayout = skyPipeline.layout,
            stageFlags = ShaderStageFlags.allGraphics,
            data = DirectPushConstants.commonState(),
        )
        // Binds the buffer from byte 0, and firstVertex picks the start. For example, firstVertex
        // 6 with the 20-byte stride reads from byte 120.
        cmd.bindVertexBuffer(0, vertexBuffer.handle)
        cmd.draw(vertexCount, firstVertex = firstVertex)
    }

    /**
     * Returns the cached set for the texture's view and sampler, allocating and writing a new one
     * on a miss.
     */
    private fun descriptorSet(texture: GraphiteImage): DescriptorSet {
        val key = TextureKey(texture.imageView, texture.getSampler())
        // Each distinct (imageView, sampler) pair gets one descriptor set, written once. The pool
        // holds DESCRIPTOR_SETS (256) sets: when a new pair finds it full, the pool is released once
        // the frames that use its sets finish, and the cache starts again with a new pool.
        if (!descriptorSets.containsKey(key) && descriptorSets.size >= DESCRIPTOR_SETS) {
            descriptorPool?.let(FrameManager::deferResourceRelease)
            descriptorPool = null
            descriptorSets.clear()
        }
        // The allocation only runs on a miss. The first miss after a reset also creates the new
        // pool.
        return descriptorSets.computeIfAbsent(key) {
            val pool = descriptorPool ?: createDescriptorPool().also { descriptorPool = it }
            val layout = descriptorSetLayout ?: createDescriptorSetLayout().also { descriptorSetLayout = it }
            // single() throws unless the allocation returns exactly one set.
            val allocated = GraphiteVK.device.allocateDescriptorSets(
                pool,
                DescriptorSetAllocation(layout),
            ).single()

            // Each set is written once here and never rewritten, so its contents stay tied to the
            // key it was cached under.
            GraphiteVK.device.updateDescriptorSets(
                listOf(
                    DescriptorSetWrite.ImageWrite(
                        dstSet = allocated,
                        dstBinding = 0,
                        descriptorType = DescriptorType.CombinedImageSampler,
                        imageInfos = listOf(
                            ImageDescriptorInfo(
                                imageView = texture.descriptorImageView(),
                                imageLayout = ImageLayout.ShaderReadOnlyOptimal,
                                sampler = texture.descriptorSampler(),
                            ),
                        ),
                    ),
                ),
            )
            allocated
        }
    }

    /**
     * Looks up a pipeline by current formats and blend mode, building and caching one on a miss.
     */
    private fun pipeline(blendMode: SkyBlendMode): SkyPipeline {
        val key = SkyPipelineKey(
            colorFormat = FrameManager.currentColorFormat,
            depthFormat = depthFormat(),
            blendMode = blendMode,
        )
        return pipelines[key] ?: run {
            // The cache map is replaced with an updated copy rather than mutated in place.
            val next = pipelines.toMutableMap()
            // The copy gets the new pipeline, and only then replaces the published map.
            next.getOrPut(key) { createPipeline(key) }.also { pipelines = next }
        }
    }

    /**
     * Builds a full pipeline for one key: shader modules, a pipeline layout that uses the shared
     * set layout, and the fixed vertex, depth and blend state.
     */
    private fun createPipeline(key: SkyPipelineKey): SkyPipeline {
        val setLayout = descriptorSetLayout ?: createDescriptorSetLayout().also { descriptorSetLayout = it }
        // The shader is compiled again for every new key, and each entry point becomes its own
        // module. Only vertex and fragment stages are accepted, and any other stage fails with an
        // error.
        val compiled = shaderLibrary.compileGraphics("sky_vbo")
        val modules = compiled.entryPoints.map { entryPoint ->
            GraphiteVK.device.createShaderModule(
                ShaderModuleInfo(
                    stage = when (entryPoint.stage) {
                        SlangStage.Vertex -> ShaderStage.Vertex
                        SlangStage.Fragment -> ShaderStage.Fragment
                        else -> error("sky_vbo cannot use ${entryPoint.stage}.")
                    },
                    entryPoint = entryPoint.name,
                    spirv = entryPoint.spirv,
                ),
            )
        }
        // Each pipeline gets its own layout, but all of them share the one descriptor set layout,
        // so cached descriptor sets fit every pipeline.
        val layout = GraphiteVK.device.createPipelineLayout(
            PipelineLayoutConfig(
                setLayouts = listOf(setLayout),
                pushConstantRanges = listOf(
                    PushConstantRange(0, DirectPushConstants.COMMON_BYTES, ShaderStageFlags.allGraphics),
                ),
            ),
        )
        val pipeline = GraphiteVK.device.createGraphicsPipeline(
            GraphicsPipelineConfig(
                stages = modules,
                layout = layout,
                rendering = DynamicRenderingPipelineState(
                    colorFormats = listOf(key.colorFormat),
                    depthFormat = key.depthFormat,
                ),
                // 20-byte vertices: a vec3 at location 0 followed by a vec2 at location 1.
                vertexInputState = VertexInputState(
                    bindings = listOf(VertexInputBinding(binding = 0, stride = 20)),
                    attributes = listOf(
                        VertexInputAttribute(location = 0, binding = 0, format = Format.R32G32B32_SFloat, offset = 0),
                        VertexInputAttribute(location = 1, binding = 0, format = Format.R32G32_SFloat, offset = 12),
                    ),
                ),
                topology = PrimitiveTopology.TriangleList,
                rasterizationState = RasterizationState(cullMode = CullMode.None, frontFace = FrontFace.CounterClockwise),
                depthStencilState = DepthStencilState(
                    depthTestEnable = true,
                    depthWriteEnable = false,
                    depthCompareOp = CompareOperation.LessOrEqual,
                ),
                colorBlendState = ColorBlendState(
                    attachments = listOf(blendState(key.blendMode)),
                ),
            ),
        )
        // The modules are kept with the pipeline and layout that were built from them.
        return SkyPipeline(pipeline, layout, modules)
    }

    /**
     * Alpha gives dst*(1-a) + src*a, and Additive gives dst + src*a. With src rgb 0.5, a 0.4 and
     * dst 0.2, Alpha yields 0.32 and Additive yields 0.4. In both modes the stored alpha is the
     * source alpha.
     */
    private fun blendState(mode: SkyBlendMode): ColorBlendAttachmentState =
        when (mode) {
            SkyBlendMode.Alpha -> ColorBlendAttachmentState(
                blendEnable = true,
                srcColorBlendFactor = BlendFactor.SourceAlpha,
                dstColorBlendFactor = BlendFactor.OneMinusSourceAlpha,
                srcAlphaBlendFactor = BlendFactor.One,
                dstAlphaBlendFactor = BlendFactor.Zero,
            )
            SkyBlendMode.Additive -> ColorBlendAttachmentState(
                blendEnable = true,
                srcColorBlendFactor = BlendFactor.SourceAlpha,
                dstColorBlendFactor = BlendFactor.One,
                srcAlphaBlendFactor = BlendFactor.One,
                dstAlphaBlendFactor = BlendFactor.Zero,
            )
        }

    /**
     * A single combined image sampler at binding 0, visible only to the fragment stage.
     */
    private fun createDescriptorSetLayout(): DescriptorSetLayout =
        GraphiteVK.device.createDescriptorSetLayout(
            DescriptorSetLayoutConfig(
                bindings = listOf(
                    DescriptorSetLayoutBinding(
                        binding = 0,
                        type = DescriptorType.CombinedImageSampler,
                        stageFlags = ShaderStageFlags.fragment,
                    ),
                ),
            ),
        )

    /**
     * Sized so that every set holds one combined image sampler, which is the only descriptor the
     * layout declares.
     */
    private fun createDescriptorPool(): DescriptorPool =
        GraphiteVK.device.createDescriptorPool(
            DescriptorPoolConfig(
                maxSets = DESCRIPTOR_SETS,
                poolSizes = listOf(
                    DescriptorPoolSize(
                        type = DescriptorType.CombinedImageSampler,
                        descriptorCount = DESCRIPTOR_SETS,
                    ),
                ),
            ),
        )

    /**
     * Undefined is mapped to null, so the key and the rendering state treat the frame as having no
     * depth attachment.
     */
    private fun depthFormat(): Format? = FrameManager.currentDepthFormat.takeIf { it != Format.Undefined }

    /**
     * Raw handle values, so two textures that share a view and sampler share one descriptor set.
     */
    private data class TextureKey(val imageView: Long, val sampler: Long)

    /**
     * Any change of attachment format or blend mode yields a separate pipeline.
     */
    private data class SkyPipelineKey(
        val colorFormat: Format,
        val depthFormat: Format?,
        val blendMode: SkyBlendMode,
    )

    /**
     * Keeps a pipeline with the layout needed to bind descriptors and push constants for it.
     */
    private data class SkyPipeline(
        val pipeline: GraphicsPipeline,
        val layout: PipelineLayout,
        val modules: List<ShaderModule>,
    )
}
