/*
 * Records instanced cube draws for the entity instances that EntityModelCollector gathered during
 * the frame. Each render call copies the normal and glint records into one storage buffer and
 * points a single cached descriptor set at that buffer, the entity atlas and a lightmap. It then
 * issues up to two indexed draws over the shared EntityCube geometry. Pipelines are built lazily
 * and cached per shader, attachment formats and blend mode, and all of them share one descriptor
 * set layout and a 112-byte push constant block. The collector is cleared on both return paths of
 * render.
 */
package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.ShaderLibrary
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.world.Lightmap
import gg.quavitia.graphite.slang.SlangStage

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.descriptor.BufferDescriptorInfo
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
import net.prismclient.vulkan.api.interop.RawHandles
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
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createPipelineLayout
import net.prismclient.vulkan.api.pipeline.createShaderModule
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.joml.Matrix4f
import org.lwjgl.system.MemoryUtil

/**
 * Draws the collected entity model instances as instanced cubes: one batch for normal instances
 * and one additive batch for glint instances, sharing the same geometry, vertex format and descriptors.
 */
class EntityInstancedRenderer(
    private val maxInstances: Int = MAX_INSTANCES
) : AutoCloseable {
    companion object {
        const val MAX_INSTANCES = 32_384

        /**
         * Matches what fillPushConstants writes: 64 bytes of matrix, 4 of instance offset, 12 of
         * zero padding and two 16-byte light vectors, so 64 + 4 + 12 + 16 + 16 = 112.
         */
        private const val PUSH_CONSTANT_BYTES = 112
    }

    /**
     * Holds the normal records followed by the glint records. Its size, maxInstances times
     * RECORD_BYTES, bounds how many records one frame can upload.
     */
    private val instanceBuffer = GpuBuffer(
        BufferUsage.storageBuffer,
        maxInstances.toLong() * EntityModelCollector.RECORD_BYTES,
    )
    private val shaderLibrary = ShaderLibrary()
    /**
     * Off-heap and reused by every draw, so it must be released with memFree in close. Native
     * order keeps the floats laid out the way the GPU reads them.
     */
    private val pushConstants = MemoryUtil.memCalloc(PUSH_CONSTANT_BYTES).order(ByteOrder.nativeOrder())
    /**
     * Grows by one entry for each new combination of shader, color format, depth format and blend
     * mode. Entries are only released in close.
     */
    private val pipelines = ConcurrentHashMap<EntityPipelineKey, EntityPipeline>()
    private var descriptorSetLayout: DescriptorSetLayout? = null
    private var descriptorPool: DescriptorPool? = null
    private var descriptorSet: DescriptorSet? = null
    /**
     * Handles last written into descriptorSet. writeDescriptorSet compares the current resources
     * against these five to skip an unchanged update.
     */
    private var descriptorBuffer = 0L
    private var descriptorAtlasView = 0L
    private var descriptorAtlasSampler = 0L
    private var descriptorLightmapView = 0L
    private var descriptorLightmapSampler = 0L

    /**
     * The order matters: data is uploaded and the images prepared before
     * FrameManager.ensureRendering, then geometry is bound once and each non-empty batch is drawn
     * with its own pipeline.
     */
    fun render(viewProjection: Matrix4f, atlas: EntityTextureAtlas) {
        val normalCount = EntityModelCollector.normalCount
        val glintCount = EntityModelCollector.glintCount
        val instanceCount = normalCount + glintCount
        // Collected instances are dropped rather than kept when nothing is recording, so they do
        // not carry into the next frame.
        if (!FrameManager.isRecording() || instanceCount <= 0) {
            EntityModelCollector.clear()
            return
        }
        // Quads GraphiteDraw still holds back are recorded now, before the binds below replace
        // their pipeline and buffers.
        GraphiteDraw.flushPendingDraw()
        EntityCube.upload()
        uploadInstances(normalCount, glintCount)
        val lightmap = lightmapTexture()
        // Both images are prepared before the descriptors reference them with
        // ShaderReadOnlyOptimal.
        atlas.image.readOnlyLayout()
        lightmap.readOnlyLayout()
        writeDescriptorSet(atlas.image, lightmap)
        FrameManager.ensureRendering()
        FrameManager.applyViewportAndScissor()
        FrameManager.setDepthBias(0f, 0f)
        // Both batches share this cube geometry; between them only the pipeline and the push
        // constants change.
        cmd.bindVertexBuffer(0, EntityCube.vertexBuffer.handle)
        cmd.bindIndexBuffer(EntityCube.indexBuffer.handle, 0L, IndexType.UnsignedShort)
        if (normalCount > 0) {
            drawBatch(pipeline("entity_instanced", EntityBlendMode.Opaque), viewProjection, instanceOffset = 0, instanceCount = normalCount)
        }
        if (glintCount > 0) {
            // Glint records come after the normal ones in instanceBuffer, so the offset is
            // normalCount. With 10 normal and 3 glint instances, this draw covers records 10 to
            // 12.
            drawBatch(pipeline("entity_instanced_glint", EntityBlendMode.Additive), viewProjection, instanceOffset = normalCount, instanceCount = glintCount)
        }
        EntityModelCollector.clear()
    }

    private fun drawBatch(
        pipeline: EntityPipeline,
        viewProjection: Matrix4f,
        instanceOffset: Int,
        instanceCount: Int,
    ) {
        // writeDescriptorSet runs earlier in render and allocates the set, so this fails only if
        // drawBatch is reached without it.
        val set = requireNotNull(descriptorSet) { "Entity descriptor set has not been allocated." }
        cmd.bindGraphicsPipeline(pipeline.pipeline)
        // The pipeline bound on cmd is no longer the one GraphiteDraw bound, so its record of the
        // current binding is reset here.
        GraphiteDraw.invalidatePipelineBinding()
        cmd.bindDescriptorSets(pipeline.layout, listOf(set))
        // The same buffer is refilled for each batch, and only instanceOffset differs between the
        // two calls.
        cmd.pushConstants(pipeline.layout, ShaderStageFlags.allGraphics, 0, fillPushConstants(viewProjection, instanceOffset))
        // 36 indices make 12 triangles in TriangleList topology, one cube, which is repeated
        // instanceCount times.
        cmd.drawIndexed(36, instanceCount)
    }

    /**
     * Sizes are computed as Long and then narrowed to Int for uploadSplit. The normal block is
     * passed first and the glint block second, which the glint batch's offset relies on.
     */
    private fun uploadInstances(normalCount: Int, glintCount: Int) {
        val normalBytes = normalCount.toLong() * EntityModelCollector.RECORD_BYTES
        val glintBytes = glintCount.toLong() * EntityModelCollector.RECORD_BYTES
        instanceBuffer.uploadSplit(
            EntityModelCollector.normalPtr(),
            normalBytes.toInt(),
            EntityModelCollector.glintPtr(),
            glintBytes.toInt(),
        )
    }

    private fun writeDescriptorSet(atlas: GraphiteImage, lightmap: GraphiteImage) {
        // The set is allocated on first use and kept for the renderer's lifetime; later calls only
        // rewrite its contents.
        val set = descriptorSet ?: allocateDescriptorSet().also { descriptorSet = it }
        val bufferHandle = RawHandles.buffer(instanceBuffer.handle)
        val atlasView = atlas.imageView
        val atlasSampler = atlas.getSampler()
        val lightmapView = lightmap.imageView
        val lightmapSampler = lightmap.getSampler()
        // Only rewrite the set when one of the bound resources has changed.
        if (
            descriptorBuffer == bufferHandle &&
            descriptorAtlasView == atlasView &&
            descriptorAtlasSampler == atlasSampler &&
            descriptorLightmapView == lightmapView &&
            descriptorLightmapSampler == lightmapSampler
        ) return

        // Bindings 0, 1 and 2 must match createDescriptorSetLayout: the instance storage buffer,
        // then the atlas sampler, then the lightmap sampler.
        GraphiteVK.device.updateDescriptorSets(listOf(
            DescriptorSetWrite.BufferWrite(
                dstSet = set,
                dstBinding = 0,
                descriptorType = DescriptorType.StorageBuffer,
                bufferInfos = listOf(BufferDescriptorInfo(instanceBuffer.handle, 0, instanceBuffer.handle.size)),
            ),
            DescriptorSetWrite.ImageWrite(
                dstSet = set,
                dstBinding = 1,
                descriptorType = DescriptorType.CombinedImageSampler,
                imageInfos = listOf(ImageDescriptorInfo(
                    atlas.descriptorImageView(),
                    ImageLayout.ShaderReadOnlyOptimal,
                    atlas.descriptorSampler(),
                )),
            ),
            DescriptorSetWrite.ImageWrite(
                dstSet = set,
                dstBinding = 2,
                descriptorType = DescriptorType.CombinedImageSampler,
                imageInfos = listOf(ImageDescriptorInfo(
                    lightmap.descriptorImageView(),
                    ImageLayout.ShaderReadOnlyOptimal,
                    lightmap.descriptorSampler(),
                )),
            ),
        ))
        // The cache is updated only after updateDescriptorSets returns, so if the write throws it
        // is attempted again on the next call.
        descriptorBuffer = bufferHandle
        descriptorAtlasView = atlasView
        descriptorAtlasSampler = atlasSampler
        descriptorLightmapView = lightmapView
        descriptorLightmapSampler = lightmapSampler
    }

    private fun allocateDescriptorSet(): DescriptorSet {
        // The pool is sized for exactly one set: one storage buffer and two combined image
        // samplers, matching the three layout bindings. A second allocation from it would exceed
        // maxSets.
        val pool = descriptorPool ?: GraphiteVK.device.createDescriptorPool(DescriptorPoolConfig(
            maxSets = 1,
            poolSizes = listOf(
                DescriptorPoolSize(DescriptorType.StorageBuffer, descriptorCount = 1),
                DescriptorPoolSize(DescriptorType.CombinedImageSampler, descriptorCount = 2),
            ),
        )).also { descriptorPool = it }
        // Reuses the layout that createPipeline may already have made, so the set and every
        // pipeline layout agree.
        val layout = descriptorSetLayout ?: createDescriptorSetLayout().also { descriptorSetLayout = it }
        return GraphiteVK.device.allocateDescriptorSets(pool, DescriptorSetAllocation(layout)).single()
    }

    /**
     * The formats are read from FrameManager on each call, so a change of render target selects or
     * builds a matching pipeline.
     */
    private fun pipeline(shaderKey: String, blendMode: EntityBlendMode): EntityPipeline {
        val key = EntityPipelineKey(
            shaderKey = shaderKey,
            colorFormat = FrameManager.currentColorFormat,
            depthFormat = depthFormat(),
            blendMode = blendMode,
        )
        // computeIfAbsent builds a pipeline only the first time a key is seen; later calls return
        // the cached one.
        return pipelines.computeIfAbsent(key, ::createPipeline)
    }

    private fun createPipeline(key: EntityPipelineKey): EntityPipeline {
        // Built here as well, because a pipeline can be created before any descriptor set is
        // allocated.
        val setLayout = descriptorSetLayout ?: createDescriptorSetLayout().also {
            descriptorSetLayout = it
        }
        val shader = shaderLibrary.compileGraphics(key.shaderKey)
        // Each entry point gets its own module. Only vertex and fragment stages are accepted, and
        // any other stage throws an IllegalStateException naming the shader.
        val modules = shader.entryPoints.map { entryPoint ->
            GraphiteVK.device.createShaderModule(ShaderModuleInfo(
                stage = when (entryPoint.stage) {
                    SlangStage.Vertex -> ShaderStage.Vertex
                    SlangStage.Fragment -> ShaderStage.Fragment
                    else -> error("${key.shaderKey} cannot use ${entryPoint.stage}.")
                },
                entryPoint = entryPoint.name,
                spirv = entryPoint.spirv,
            ))
        }
        // The range covers all graphics stages and PUSH_CONSTANT_BYTES, matching the pushConstants
        // call in drawBatch.
        val layout = GraphiteVK.device.createPipelineLayout(PipelineLayoutConfig(
            setLayouts = listOf(setLayout),
            pushConstantRanges = listOf(PushConstantRange(
                stageFlags = ShaderStageFlags.allGraphics,
                offset = 0,
                size = PUSH_CONSTANT_BYTES,
            )),
        ))
        // The vertex stride of 20 is a three-float attribute at offset 0 (12 bytes) plus a
        // two-float attribute at offset 12 (8 bytes).
        val pipeline = GraphiteVK.device.createGraphicsPipeline(GraphicsPipelineConfig(
            stages = modules,
            layout = layout,
            rendering = DynamicRenderingPipelineState(listOf(key.colorFormat), key.depthFormat),
            vertexInputState = VertexInputState(
                bindings = listOf(VertexInputBinding(
                    binding = 0,
                    stride = 20,
                )),
                attributes = listOf(
                    VertexInputAttribute(0, 0, Format.R32G32B32_SFloat, 0),
                    VertexInputAttribute(1, 0, Format.R32G32_SFloat, 12),
                ),
            ),
            topology = PrimitiveTopology.TriangleList,
            rasterizationState = RasterizationState(
                cullMode = CullMode.None,
                frontFace = FrontFace.CounterClockwise,
            ),
            depthStencilState = DepthStencilState(
                depthTestEnable = true,
                depthWriteEnable = key.blendMode == EntityBlendMode.Opaque,
                depthCompareOp = when (key.blendMode) {
                    EntityBlendMode.Opaque -> CompareOperation.LessOrEqual
                    EntityBlendMode.Additive -> CompareOperation.Equal
                },
            ),
            colorBlendState = ColorBlendState(listOf(blendState(key.blendMode))),
        ))
        return EntityPipeline(pipeline, layout, modules)
    }

    /**
     * The storage buffer is visible only to the vertex stage and both samplers only to the
     * fragment stage.
     */
    private fun createDescriptorSetLayout(): DescriptorSetLayout =
        GraphiteVK.device.createDescriptorSetLayout(
            DescriptorSetLayoutConfig(listOf(
                DescriptorSetLayoutBinding(0, DescriptorType.StorageBuffer, stageFlags = ShaderStageFlags.vertex),
                DescriptorSetLayoutBinding(1, DescriptorType.CombinedImageSampler, stageFlags = ShaderStageFlags.fragment),
                DescriptorSetLayoutBinding(2, DescriptorType.CombinedImageSampler, stageFlags = ShaderStageFlags.fragment),
            ))
        )

    /**
     * clear resets the position to 0 before writing, and flip sets the limit to the 112 bytes
     * written so pushConstants sends exactly that range. Each light direction is read as three
     * floats at byte offsets 0, 4 and 8 and padded to 16 bytes with a zero.
     */
    private fun fillPushConstants(viewProjection: Matrix4f, instanceOffset: Int): ByteBuffer {
        pushConstants.clear()
        pushConstants.putMatrixRowMajor(viewProjection)
        pushConstants.putInt(instanceOffset)
        pushConstants.putFloat(0f)
        pushConstants.putFloat(0f)
        pushConstants.putFloat(0f)
        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(4))
        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(8))
        pushConstants.putFloat(0f)
        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(4))
        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(8))
        pushConstants.putFloat(0f)
        pushConstants.flip()
        return pushConstants
    }

    /**
     * JOML names elements mColumnRow, so this writes row 0 first and then the other rows in turn.
     * The translation in m30, m31 and m32 ends up at float positions 3, 7 and 11.
     */
    private fun ByteBuffer.putMatrixRowMajor(matrix: Matrix4f) {
        putFloat(matrix.m00())
        putFloat(matrix.m10())
        putFloat(matrix.m20())
        putFloat(matrix.m30())
        putFloat(matrix.m01())
        putFloat(matrix.m11())
        putFloat(matrix.m21())
        putFloat(matrix.m31())
        putFloat(matrix.m02())
        putFloat(matrix.m12())
        putFloat(matrix.m22())
        putFloat(matrix.m32())
        putFloat(matrix.m03())
        putFloat(matrix.m13())
        putFloat(matrix.m23())
        putFloat(matrix.m33())
    }

    /**
     * The texture bound at unit 1 is tried first, then the world lightmap, then plain white, so
     * binding 2 is never left empty.
     */
    private fun lightmapTexture(): GraphiteImage =
        Textures.getBoundTexture(1)
            ?: if (Lightmap.isAvailable()) Lightmap.instance.lightmapImage else Textures.whiteTexture

    private fun blendState(mode: EntityBlendMode): ColorBlendAttachmentState =
        when (mode) {
            EntityBlendMode.Opaque -> ColorBlendAttachmentState(
                blendEnable = false,
            )
            // Additive mode computes color as source × source color + destination × 1, and alpha
            // as the sum of source and destination alpha.
            EntityBlendMode.Additive -> ColorBlendAttachmentState(
                blendEnable = true,
                srcColorBlendFactor = BlendFactor.SourceColor,
                dstColorBlendFactor = BlendFactor.One,
                srcAlphaBlendFactor = BlendFactor.One,
                dstAlphaBlendFactor = BlendFactor.One,
            )
        }

    /**
     * An Undefined depth format becomes null, so every frame without a depth attachment shares one
     * key value.
     */
    private fun depthFormat(): Format? = FrameManager.currentDepthFormat.takeIf { it != Format.Undefined }

    /**
     * pushConstants is native memory and must be freed here. Pipelines are closed last, and the
     * map is cleared so no closed entry stays reachable.
     */
    override fun close() {
        instanceBuffer.close()
        MemoryUtil.memFree(pushConstants)
        descriptorSetLayout?.close()
        descriptorPool?.close()
        pipelines.values.forEach(EntityPipeline::close)
        pipelines.clear()
    }

    private enum class EntityBlendMode {
        Opaque,
        Additive,
    }

    private data class EntityPipelineKey(
        val shaderKey: String,
        val colorFormat: Format,
        val depthFormat: Format?,
        val blendMode: EntityBlendMode,
    )

    /**
     * Owns the Vulkan objects made for one key. close releases the pipeline first, then its shader
     * modules, then its layout.
     */
    private data class EntityPipeline(
        val pipeline: GraphicsPipeline,
        val layout: PipelineLayout,
        val modules: List<ShaderModule>,
    ) : AutoCloseable {
        override fun close() {
            pipeline.close()
            modules.forEach(ShaderModule::close)
            layout.close()
        }
    }
}
