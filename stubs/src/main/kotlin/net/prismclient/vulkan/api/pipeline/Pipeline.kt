// Stand-in for the pipeline types of the Vulkan wrapper net.prismclient.vulkan.api (not served):
// shader modules, layouts and graphics pipelines for dynamic rendering (no render pass), the
// pipeline cache, and binding and push-constant commands.
package net.prismclient.vulkan.api.pipeline

import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.enum_.Format
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo
import org.lwjgl.vulkan.VkPushConstantRange
import org.lwjgl.vulkan.VkShaderModuleCreateInfo
import org.lwjgl.vulkan.VkVertexInputAttributeDescription
import org.lwjgl.vulkan.VkVertexInputBindingDescription

enum class ShaderStage(internal val vk: Int) {
    Vertex(VK_SHADER_STAGE_VERTEX_BIT),
    Fragment(VK_SHADER_STAGE_FRAGMENT_BIT),
}

@JvmInline
value class ShaderStageFlags(internal val bits: Int) {
    companion object {
        val allGraphics = ShaderStageFlags(VK_SHADER_STAGE_ALL_GRAPHICS)
        val vertex = ShaderStageFlags(VK_SHADER_STAGE_VERTEX_BIT)
        val fragment = ShaderStageFlags(VK_SHADER_STAGE_FRAGMENT_BIT)
    }
}

enum class PrimitiveTopology(internal val vk: Int) {
    PointList(VK_PRIMITIVE_TOPOLOGY_POINT_LIST),
    LineList(VK_PRIMITIVE_TOPOLOGY_LINE_LIST),
    TriangleList(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST),
}

enum class CullMode(internal val vk: Int) {
    None(VK_CULL_MODE_NONE),
    Back(VK_CULL_MODE_BACK_BIT),
}

enum class FrontFace(internal val vk: Int) {
    CounterClockwise(VK_FRONT_FACE_COUNTER_CLOCKWISE),
}

enum class CompareOperation(internal val vk: Int) {
    Equal(VK_COMPARE_OP_EQUAL),
    LessOrEqual(VK_COMPARE_OP_LESS_OR_EQUAL),
}

/**
 * In VkBlendFactor order, so a VkBlendFactor value indexes [entries].
 */
enum class BlendFactor {
    Zero,
    One,
    SourceColor,
    OneMinusSourceColor,
    DestinationColor,
    OneMinusDestinationColor,
    SourceAlpha,
    OneMinusSourceAlpha,
    DestinationAlpha,
    OneMinusDestinationAlpha,
    ConstantColor,
    OneMinusConstantColor,
    ConstantAlpha,
    OneMinusConstantAlpha,
    SourceAlphaSaturate,
}

/**
 * In VkBlendOp order, so a VkBlendOp value indexes [entries].
 */
enum class BlendOperation {
    Add,
    Subtract,
    ReverseSubtract,
    Min,
    Max,
}

/**
 * In VkLogicOp order, so a VkLogicOp value indexes [entries].
 */
enum class LogicOperation {
    Clear,
    And,
    AndReverse,
    Copy,
    AndInverted,
    NoOp,
    Xor,
    Or,
    Nor,
    Equivalent,
    Invert,
    OrReverse,
    CopyInverted,
    OrInverted,
    Nand,
    Set,
}

class ShaderModuleInfo(val stage: ShaderStage, val entryPoint: String, val spirv: ByteArray)

class ShaderModule internal constructor(
    private val device: LogicalDevice,
    internal val handle: Long,
    internal val stage: ShaderStage,
    internal val entryPoint: String,
) : AutoCloseable {
    override fun close() {
        vkDestroyShaderModule(device.handle, handle, null)
    }
}

data class PushConstantRange(val offset: Int, val size: Int, val stageFlags: ShaderStageFlags)

class PipelineLayoutConfig(
    val setLayouts: List<DescriptorSetLayout> = emptyList(),
    val pushConstantRanges: List<PushConstantRange> = emptyList(),
)

class PipelineLayout internal constructor(
    private val device: LogicalDevice,
    internal val handle: Long,
    val config: PipelineLayoutConfig,
) : AutoCloseable {
    override fun close() {
        vkDestroyPipelineLayout(device.handle, handle, null)
    }
}

/**
 * The attachment formats the pipeline renders to; a null depth format means no depth attachment.
 */
class DynamicRenderingPipelineState(val colorFormats: List<Format>, val depthFormat: Format? = null)

class VertexInputBinding(val binding: Int, val stride: Int)

class VertexInputAttribute(val location: Int, val binding: Int, val format: Format, val offset: Int)

class VertexInputState(val bindings: List<VertexInputBinding>, val attributes: List<VertexInputAttribute>)

/**
 * Polygons are filled. With [depthBiasEnable] the dynamic depth bias offsets depth.
 */
class RasterizationState(val cullMode: CullMode, val frontFace: FrontFace, val depthBiasEnable: Boolean = false)

class DepthStencilState(val depthTestEnable: Boolean, val depthWriteEnable: Boolean, val depthCompareOp: CompareOperation)

/**
 * [colorWriteMask] holds VkColorComponentFlags: R 1, G 2, B 4, A 8.
 */
class ColorBlendAttachmentState(
    val blendEnable: Boolean = false,
    val srcColorBlendFactor: BlendFactor = BlendFactor.One,
    val dstColorBlendFactor: BlendFactor = BlendFactor.Zero,
    val srcAlphaBlendFactor: BlendFactor = BlendFactor.One,
    val dstAlphaBlendFactor: BlendFactor = BlendFactor.Zero,
    val colorBlendOp: BlendOperation = BlendOperation.Add,
    val alphaBlendOp: BlendOperation = BlendOperation.Add,
    val colorWriteMask: Int = 0xF,
)

class ColorBlendState(
    val attachments: List<ColorBlendAttachmentState>,
    val logicOpEnable: Boolean = false,
    val logicOp: LogicOperation = LogicOperation.Copy,
)

class GraphicsPipelineConfig(
    val stages: List<ShaderModule>,
    val layout: PipelineLayout,
    val rendering: DynamicRenderingPipelineState,
    val vertexInputState: VertexInputState,
    val topology: PrimitiveTopology,
    val rasterizationState: RasterizationState,
    val depthStencilState: DepthStencilState,
    val colorBlendState: ColorBlendState,
    val pipelineCache: PipelineCache? = null,
)

class GraphicsPipeline internal constructor(private val device: LogicalDevice, internal val handle: Long) : AutoCloseable {
    override fun close() {
        vkDestroyPipeline(device.handle, handle, null)
    }
}

class PipelineCache internal constructor(private val device: LogicalDevice, internal val handle: Long) {
    fun data(): ByteArray = MemoryStack.stackPush().use { stack ->
        val size = stack.mallocPointer(1)
        checkVulkanResult(vkGetPipelineCacheData(device.handle, handle, size, null), "Sizing pipeline cache data")
        val data = MemoryUtil.memAlloc(size[0].toInt())
        try {
            checkVulkanResult(vkGetPipelineCacheData(device.handle, handle, size, data), "Reading pipeline cache data")
            ByteArray(size[0].toInt()).also { data.get(it) }
        } finally {
            MemoryUtil.memFree(data)
        }
    }
}

fun LogicalDevice.createShaderModule(info: ShaderModuleInfo): ShaderModule {
    val code = MemoryUtil.memAlloc(info.spirv.size).put(info.spirv).flip()
    try {
        MemoryStack.stackPush().use { stack ->
            val createInfo = VkShaderModuleCreateInfo.calloc(stack).`sType$Default`().pCode(code)
            return ShaderModule(this, create(stack, "Creating shader module") { vkCreateShaderModule(handle, createInfo, null, it) }, info.stage, info.entryPoint)
        }
    } finally {
        MemoryUtil.memFree(code)
    }
}

fun LogicalDevice.createPipelineLayout(config: PipelineLayoutConfig): PipelineLayout = MemoryStack.stackPush().use { stack ->
    val ranges = VkPushConstantRange.calloc(config.pushConstantRanges.size, stack)
    config.pushConstantRanges.forEachIndexed { index, range ->
        ranges[index].stageFlags(range.stageFlags.bits).offset(range.offset).size(range.size)
    }
    val info = VkPipelineLayoutCreateInfo.calloc(stack)
        .`sType$Default`()
        .pSetLayouts(stack.longs(*LongArray(config.setLayouts.size) { config.setLayouts[it].handle }))
        .pPushConstantRanges(ranges)
    PipelineLayout(this, create(stack, "Creating pipeline layout") { vkCreatePipelineLayout(handle, info, null, it) }, config)
}

/**
 * Viewport, scissor, line width and depth bias are dynamic state.
 */
fun LogicalDevice.createGraphicsPipeline(config: GraphicsPipelineConfig): GraphicsPipeline = MemoryStack.stackPush().use { stack ->
    val stages = VkPipelineShaderStageCreateInfo.calloc(config.stages.size, stack)
    config.stages.forEachIndexed { index, module ->
        stages[index].`sType$Default`().stage(module.stage.vk).module(module.handle).pName(stack.UTF8(module.entryPoint))
    }
    val vertexInput = config.vertexInputState
    val bindings = VkVertexInputBindingDescription.calloc(vertexInput.bindings.size, stack)
    vertexInput.bindings.forEachIndexed { index, binding ->
        bindings[index].binding(binding.binding).stride(binding.stride).inputRate(VK_VERTEX_INPUT_RATE_VERTEX)
    }
    val attributes = VkVertexInputAttributeDescription.calloc(vertexInput.attributes.size, stack)
    vertexInput.attributes.forEachIndexed { index, attribute ->
        attributes[index].location(attribute.location).binding(attribute.binding).format(attribute.format.vk).offset(attribute.offset)
    }
    val blendAttachments = VkPipelineColorBlendAttachmentState.calloc(config.colorBlendState.attachments.size, stack)
    config.colorBlendState.attachments.forEachIndexed { index, blend ->
        blendAttachments[index]
            .blendEnable(blend.blendEnable)
            .srcColorBlendFactor(blend.srcColorBlendFactor.ordinal)
            .dstColorBlendFactor(blend.dstColorBlendFactor.ordinal)
            .colorBlendOp(blend.colorBlendOp.ordinal)
            .srcAlphaBlendFactor(blend.srcAlphaBlendFactor.ordinal)
            .dstAlphaBlendFactor(blend.dstAlphaBlendFactor.ordinal)
            .alphaBlendOp(blend.alphaBlendOp.ordinal)
            .colorWriteMask(blend.colorWriteMask)
    }
    val colorFormats = config.rendering.colorFormats
    val rendering = VkPipelineRenderingCreateInfoKHR.calloc(stack)
        .`sType$Default`()
        .colorAttachmentCount(colorFormats.size)
        .pColorAttachmentFormats(stack.ints(*IntArray(colorFormats.size) { colorFormats[it].vk }))
        .depthAttachmentFormat(config.rendering.depthFormat?.vk ?: VK_FORMAT_UNDEFINED)
    val info = VkGraphicsPipelineCreateInfo.calloc(1, stack)
    info[0]
        .`sType$Default`()
        .pNext(rendering.address())
        .pStages(stages)
        .pVertexInputState(
            VkPipelineVertexInputStateCreateInfo.calloc(stack)
                .`sType$Default`()
                .pVertexBindingDescriptions(bindings)
                .pVertexAttributeDescriptions(attributes),
        )
        .pInputAssemblyState(
            VkPipelineInputAssemblyStateCreateInfo.calloc(stack).`sType$Default`().topology(config.topology.vk),
        )
        .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).`sType$Default`().viewportCount(1).scissorCount(1))
        .pRasterizationState(
            VkPipelineRasterizationStateCreateInfo.calloc(stack)
                .`sType$Default`()
                .polygonMode(VK_POLYGON_MODE_FILL)
                .cullMode(config.rasterizationState.cullMode.vk)
                .frontFace(config.rasterizationState.frontFace.vk)
                .depthBiasEnable(config.rasterizationState.depthBiasEnable)
                .lineWidth(1f),
        )
        .pMultisampleState(
            VkPipelineMultisampleStateCreateInfo.calloc(stack).`sType$Default`().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT),
        )
        .pDepthStencilState(
            VkPipelineDepthStencilStateCreateInfo.calloc(stack)
                .`sType$Default`()
                .depthTestEnable(config.depthStencilState.depthTestEnable)
                .depthWriteEnable(config.depthStencilState.depthWriteEnable)
                .depthCompareOp(config.depthStencilState.depthCompareOp.vk),
        )
        .pColorBlendState(
            VkPipelineColorBlendStateCreateInfo.calloc(stack)
                .`sType$Default`()
                .logicOpEnable(config.colorBlendState.logicOpEnable)
                .logicOp(config.colorBlendState.logicOp.ordinal)
                .pAttachments(blendAttachments),
        )
        .pDynamicState(
            VkPipelineDynamicStateCreateInfo.calloc(stack)
                .`sType$Default`()
                .pDynamicStates(
                    stack.ints(
                        VK_DYNAMIC_STATE_VIEWPORT,
                        VK_DYNAMIC_STATE_SCISSOR,
                        VK_DYNAMIC_STATE_LINE_WIDTH,
                        VK_DYNAMIC_STATE_DEPTH_BIAS,
                    ),
                ),
        )
        .layout(config.layout.handle)
    val pPipeline = stack.mallocLong(1)
    checkVulkanResult(vkCreateGraphicsPipelines(handle, config.pipelineCache?.handle ?: VK_NULL_HANDLE, info, null, pPipeline), "Creating graphics pipeline")
    GraphicsPipeline(this, pPipeline[0])
}

fun CommandRecorder.bindGraphicsPipeline(pipeline: GraphicsPipeline) {
    vkCmdBindPipeline(handle, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.handle)
}

/**
 * Pushes the bytes between the position and the limit of [data].
 */
fun CommandRecorder.pushConstants(pipelineLayout: PipelineLayout, stageFlags: ShaderStageFlags, offset: Int = 0, data: ByteBuffer) {
    vkCmdPushConstants(handle, pipelineLayout.handle, stageFlags.bits, offset, data)
}
