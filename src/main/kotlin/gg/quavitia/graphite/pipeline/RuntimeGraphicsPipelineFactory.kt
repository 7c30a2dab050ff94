/*
 * Compiles the key's shader, reads its descriptor bindings and push-constant size from the same
 * ShaderLibrary, and builds the set layouts, shader modules, pipeline layout and pipeline from
 * them in that order, since each step needs the one before. The key's packed ints are unpacked
 * with PipelineState's masks and shifts into raster, depth and blend state. The returned object
 * owns the pipeline, its layout and every set layout, and releases them in its close.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat
import gg.quavitia.graphite.slang.SlangStage

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutBinding
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.pipeline.BlendFactor
import net.prismclient.vulkan.api.pipeline.BlendOperation
import net.prismclient.vulkan.api.pipeline.ColorBlendAttachmentState
import net.prismclient.vulkan.api.pipeline.ColorBlendState
import net.prismclient.vulkan.api.pipeline.CompareOperation
import net.prismclient.vulkan.api.pipeline.CullMode
import net.prismclient.vulkan.api.pipeline.DepthStencilState
import net.prismclient.vulkan.api.pipeline.DynamicRenderingPipelineState
import net.prismclient.vulkan.api.pipeline.FrontFace
import net.prismclient.vulkan.api.pipeline.GraphicsPipelineConfig
import net.prismclient.vulkan.api.pipeline.LogicOperation
import net.prismclient.vulkan.api.pipeline.PipelineLayoutConfig
import net.prismclient.vulkan.api.pipeline.PrimitiveTopology
import net.prismclient.vulkan.api.pipeline.PushConstantRange
import net.prismclient.vulkan.api.pipeline.RasterizationState
import net.prismclient.vulkan.api.pipeline.ShaderModule
import net.prismclient.vulkan.api.pipeline.ShaderModuleInfo
import net.prismclient.vulkan.api.pipeline.ShaderStage
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.pipeline.VertexInputState
import net.prismclient.vulkan.api.pipeline.createGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createPipelineLayout
import net.prismclient.vulkan.api.pipeline.createShaderModule
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Builds the pipeline for a [StateKey]: the shader archive named by its key, the vertex layout of
 * the game's format and the fixed-function state packed by [PipelineState]. Viewport, scissor,
 * line width and depth bias are left dynamic; FrameManager sets them after each bind.
 */
class RuntimeGraphicsPipelineFactory {
    /**
     * One library per factory, shared by every create call on it.
     */
    private val shaderLibrary = ShaderLibrary()

    /**
     * Builds new Vulkan objects on each call; nothing here caches by key.
     */
    fun create(key: StateKey, vertexFormat: C_26773790): RuntimeGraphicsPipeline {
        val device = GraphiteVK.device
        // All three library lookups use the same shaderKey, so the reflected bindings and
        // push-constant size describe the code compiled here.
        val compiled = shaderLibrary.compileGraphics(key.shaderKey)
        val descriptorBindings = shaderLibrary.descriptorBindings(key.shaderKey)
        val pushConstantSize = shaderLibrary.pushConstantSize(key.shaderKey)

        // The pipeline layout needs a set layout for every set number up to the highest one used;
        // numbers without bindings get an empty layout and are never allocated.
        val setCount = (descriptorBindings.maxOfOrNull { it.set } ?: -1) + 1
        // Example: bindings in sets 0 and 2 give setCount 3, and layout 1 is empty. With no
        // bindings, maxOfOrNull gives null, so setCount is -1 + 1 = 0 and no layouts are made.
        val allSetLayouts = List(setCount) { set ->
            device.createDescriptorSetLayout(
                DescriptorSetLayoutConfig(
                    bindings = descriptorBindings.filter { it.set == set }.map { binding ->
                        DescriptorSetLayoutBinding(
                            binding = binding.binding,
                            type = binding.descriptorType,
                            stageFlags = ShaderStageFlags.allGraphics,
                        )
                    },
                ),
            )
        }
        // Only set numbers that have a binding, ascending; in the example above, [0, 2].
        val descriptorSetNumbers = (0 until setCount).filter { set -> descriptorBindings.any { it.set == set } }
        // descriptorSetIndex is the position of the binding's set in descriptorSetNumbers, not the
        // set number. A sampler in set 2 gets index 1 above. indexOf never gives -1 here, because
        // every binding's set has a binding and so is in the list.
        val samplerBindings = descriptorBindings
            .filter { it.descriptorType == DescriptorType.CombinedImageSampler }
            .map { binding ->
                RuntimeSamplerBinding(
                    set = binding.set,
                    binding = binding.binding,
                    textureUnit = textureUnit(binding),
                    descriptorSetIndex = descriptorSetNumbers.indexOf(binding.set),
                )
            }

        // One module per compiled entry point. Only vertex and fragment stages are accepted; any
        // other stage throws through error.
        val modules = compiled.entryPoints.map { entryPoint ->
            device.createShaderModule(
                ShaderModuleInfo(
                    stage = when (entryPoint.stage) {
                        SlangStage.Vertex -> ShaderStage.Vertex
                        SlangStage.Fragment -> ShaderStage.Fragment
                        else -> error("${key.shaderKey} cannot use ${entryPoint.stage}.")
                    },
                    entryPoint = entryPoint.name,
                    spirv = entryPoint.spirv,
                ),
            )
        }
        // The layout gets every set layout, empty gaps included, so shader set numbers match
        // layout positions.
        val layout = device.createPipelineLayout(
            PipelineLayoutConfig(
                setLayouts = allSetLayouts,
                pushConstantRanges = pushConstantSize?.let {
                    // A single range starting at offset 0 with the reflected size. A null size
                    // gives no range at all.
                    listOf(PushConstantRange(0, it, ShaderStageFlags.allGraphics))
                } ?: emptyList(),
            ),
        )

        // The four packed ints from the key are each read below with PipelineState's bit masks and
        // shifts.
        val raster = key.assemblyRasterState
        val depth = key.depthState
        val blend = key.blendState
        val logic = key.logicOpState
        // A depthFormat of Format.Undefined passes null, so the pipeline has no depth attachment.
        // Each created pipeline goes through GraphiteVK's shared pipeline cache.
        val pipeline = device.createGraphicsPipeline(
            GraphicsPipelineConfig(
                stages = modules,
                layout = layout,
                rendering = DynamicRenderingPipelineState(
                    listOf(key.colorFormat),
                    key.depthFormat.takeIf { it != Format.Undefined },
                ),
                // The fullscreen triangle binds no vertex buffer and makes its vertices in the
                // shader.
                vertexInputState = if (vertexFormat === GraphiteVertexFormat.NONE) {
                    // The check is by identity (===), so only the NONE instance itself takes this
                    // branch.
                    VertexInputState(bindings = emptyList(), attributes = emptyList())
                } else {
                    // Any other format gets its bindings and attributes from VertexFormatMapper.
                    VertexFormatMapper.toVertexInputState(vertexFormat)
                },
                topology = topology(raster and PipelineState.TOPOLOGY_MASK),
                // The viewport is flipped, which keeps GL's counter-clockwise front faces. Depth
                // bias stays enabled so that RenderState's polygon offset, set as dynamic state,
                // takes effect; it is zero otherwise.
                rasterizationState = RasterizationState(
                    cullMode = if (raster and PipelineState.CULL_BIT != 0) CullMode.Back else CullMode.None,
                    frontFace = FrontFace.CounterClockwise,
                    depthBiasEnable = true,
                ),
                depthStencilState = DepthStencilState(
                    depthTestEnable = depth and PipelineState.DEPTH_TEST_BIT != 0,
                    depthWriteEnable = depth and PipelineState.DEPTH_WRITE_BIT != 0,
                    depthCompareOp = CompareOperation.LessOrEqual,
                ),
                colorBlendState = ColorBlendState(
                    attachments = listOf(
                        ColorBlendAttachmentState(
                            blendEnable = blend and PipelineState.BLEND_ENABLED_BIT != 0,
                            srcColorBlendFactor = blendFactor(blend, PipelineState.SRC_RGB_SHIFT),
                            dstColorBlendFactor = blendFactor(blend, PipelineState.DST_RGB_SHIFT),
                            srcAlphaBlendFactor = blendFactor(blend, PipelineState.SRC_ALPHA_SHIFT),
                            dstAlphaBlendFactor = blendFactor(blend, PipelineState.DST_ALPHA_SHIFT),
                            colorBlendOp = blendOperation(blend),
                            alphaBlendOp = blendOperation(blend),
                            colorWriteMask = key.colorMask,
                        ),
                    ),
                    logicOpEnable = logic and PipelineState.LOGIC_OP_ENABLED_BIT != 0,
                    logicOp = LogicOperation.entries[(logic shr PipelineState.LOGIC_OP_SHIFT) and PipelineState.LOGIC_OP_MASK],
                ),
                pipelineCache = GraphiteVK.pipelineCache,
            ),
        )
        // The modules are only needed while the pipeline is created.
        modules.forEach(ShaderModule::close)

        // setLayouts keeps only the layouts of the sets in descriptorSetNumbers, in the same
        // order. ownedSetLayouts keeps all of them, so close also frees the empty ones.
        return RuntimeGraphicsPipeline(
            pipeline = pipeline,
            layout = layout,
            setLayouts = descriptorSetNumbers.map { allSetLayouts[it] },
            descriptorSetNumbers = descriptorSetNumbers,
            samplerBindings = samplerBindings,
            ownedSetLayouts = allSetLayouts,
        )
    }

    /**
     * A sampler reads the texture bound to the unit its name ends with ("Sampler0" reads unit 0,
     * "Sampler2" unit 2); a name without a trailing number reads the unit of its binding number.
     */
    private fun textureUnit(binding: RuntimeDescriptorBinding): Int =
        binding.name.takeLastWhile(Char::isDigit).toIntOrNull() ?: binding.binding

    /**
     * The value is the key's bits under TOPOLOGY_MASK. Only 0, 1 and 3 are mapped, and any other
     * value throws.
     */
    private fun topology(value: Int): PrimitiveTopology = when (value) {
        0 -> PrimitiveTopology.PointList
        1 -> PrimitiveTopology.LineList
        3 -> PrimitiveTopology.TriangleList
        else -> error("Unsupported topology: $value")
    }

    /**
     * The field at shift, under BLEND_FACTOR_MASK, is used as an index into BlendFactor's
     * declaration order. For example, a field of 1 picks entries[1], and a field past the last
     * entry throws IndexOutOfBoundsException.
     */
    private fun blendFactor(blend: Int, shift: Int): BlendFactor =
        BlendFactor.entries[(blend shr shift) and PipelineState.BLEND_FACTOR_MASK]

    /**
     * Decoded once and used for both the color and the alpha operation, so the two always match.
     * The field is an index into BlendOperation's declaration order.
     */
    private fun blendOperation(blend: Int): BlendOperation =
        BlendOperation.entries[(blend shr PipelineState.BLEND_OP_SHIFT) and PipelineState.BLEND_OP_MASK]
}
