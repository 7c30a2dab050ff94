/*
 * Records draws into the current Vulkan command buffer from GL draw modes. For modes other than
 * points, lines and triangles it generates shared index buffers. It caches pipeline, descriptor
 * and push constant state so that unchanged binds are skipped. Client vertex data is copied into a
 * per-image arena, and consecutive quad batches that land contiguously under unchanged state are
 * merged into one pending draw, which flushPendingDraw records later. setPipeline is the shared
 * binding path: it resolves sampler descriptors from the bound textures, binds the pipeline and
 * descriptor sets only when they differ, and pushes the uniform block, partially when only shader
 * color or model offset changed.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.buffers.GpuBufferArena
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeSamplerBinding
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat
import gg.quavitia.graphite.render.world.EntityBrightnessCache
import gg.quavitia.graphite.utils.FrameProfiler

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorPoolSize
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.descriptor.ImageDescriptorInfo
import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.lwjgl.system.MemoryUtil

object GraphiteDraw {
    /**
     * Starting byte size of each per-image vertex arena that ensureImmediateVertexBuffers creates.
     */
    private const val INITIAL_VERTEX_BYTES = 4_000_000L
    /**
     * Size of the CPU-side push constant block; setPipeline clamps every push so that offset plus
     * size never goes past it.
     */
    private const val PUSH_CONSTANT_BYTES = 256
    /**
     * These offsets match the layout fillPushConstants writes: 64 bytes of MVP put shader color at
     * 64, spanning 16 bytes; after 16 bytes of fog color, model offset starts at 96 and spans 12
     * bytes (three floats).
     */
    private const val PC_SHADER_COLOR_OFFSET = 64
    private const val PC_SHADER_COLOR_SIZE = 16
    private const val PC_MODEL_OFFSET_OFFSET = 96
    private const val PC_MODEL_OFFSET_SIZE = 12
    /**
     * Mask of the uniform dirty bits the partial path handles: value 2 for shader color and 1 for
     * model offset. A dirty mask with any other bit set forces a full refill.
     */
    private const val PARTIAL_DIRTY_BITS = 3
    /**
     * Capacity of each descriptor pool created on demand; when a pool cannot satisfy an
     * allocation, allocateDescriptorSets moves on to the next pool.
     */
    private const val DESCRIPTOR_SETS_PER_POOL = 1024
    private const val COMBINED_IMAGE_SAMPLERS_PER_POOL = 8192
    private const val MERGE_QUAD_DRAWS = true

    /**
     * One vertex arena per image index, created lazily; beginFrame resets only the arena for the
     * current image.
     */
    private val immediateVertices = mutableListOf<GpuBufferArena>()
    /**
     * CPU staging bytes for the uniform block; fillPushConstants writes the whole block, while
     * setPipeline patches it at absolute offsets.
     */
    private val pushConstants = MemoryUtil.memCalloc(PUSH_CONSTANT_BYTES)
    /**
     * Shares memory with pushConstants but keeps its own position and limit, so choosing a push
     * window here never disturbs the write position or flip of pushConstants.
     */
    private val pushConstantsUploadView = pushConstants.duplicate().order(ByteOrder.nativeOrder())
    /**
     * Pools are never removed; activeDescriptorPoolIndex only moves forward until
     * resetDescriptorCaches sets it back to 0.
     */
    private val descriptorPools = mutableListOf<DescriptorPool>()
    private var activeDescriptorPoolIndex = 0
    /**
     * Descriptor sets keyed by pipeline plus the image and sampler of each binding; entries stay
     * until resetDescriptorCaches clears them.
     */
    private val descriptorSets = ConcurrentHashMap<DescriptorCacheKey, List<DescriptorSet>>()
    /**
     * Per pipeline, compared by object identity, every sampler state built so far;
     * textureDescriptorBinding scans this list linearly before it consults the shared set cache.
     */
    private val descriptorStates = IdentityHashMap<RuntimeGraphicsPipeline, MutableList<BoundSamplerState>>()
    /**
     * Shared index buffers keyed by mode shifted left one bit, with the low bit set for 32-bit
     * indices, as indicesFor builds the key.
     */
    private val indexBuffers = ConcurrentHashMap<Int, CachedIndexBuffer>()
    /**
     * Uniform version whose values are currently written in pushConstants.
     * pushedUniformStateVersion is different: it is the version last sent to the command buffer
     * for pushedPipeline.
     */
    private var lastUniformStateVersion = Long.MIN_VALUE
    /**
     * Command-buffer state last recorded in the current rendering generation; setPipeline compares
     * against these fields to skip redundant binds and pushes.
     */
    private var boundPipeline: RuntimeGraphicsPipeline? = null
    private var boundDescriptorKey: DescriptorCacheKey? = null
    private var boundRenderingGeneration = Long.MIN_VALUE
    private var boundSamplerState: BoundSamplerState? = null
    private var pushedUniformStateVersion = Long.MIN_VALUE
    private var pushedPipeline: RuntimeGraphicsPipeline? = null

    /**
     * A deferred quad draw covers the vertices from pendingOffset up to pendingEndOffset in
     * pendingBuffer. flushPendingDraw records it later, relying on the bindings that were current
     * when it was queued.
     */
    private var pendingBuffer: GpuBuffer? = null
    private var pendingOffset = 0L
    private var pendingEndOffset = 0L
    private var pendingVertexCount = 0
    private var pendingPipeline: RuntimeGraphicsPipeline? = null
    private var pendingGeneration = Long.MIN_VALUE

    @JvmStatic
    fun flushPendingDraw() {
        // Pending fields are cleared before the recording check, so a queued draw is dropped, not
        // kept, when no frame is recording.
        val buffer = pendingBuffer ?: return
        val offset = pendingOffset
        val count = pendingVertexCount
        pendingBuffer = null
        pendingPipeline = null
        pendingVertexCount = 0

        if (!FrameManager.isRecording()) return
        // Binding the vertex buffer at the run's own offset lets index 0 refer to the first merged
        // vertex.
        cmd.bindVertexBuffer(0, buffer.handle, offset)
        // Pending draws are always GL_QUADS
        val indices = indicesFor(7, count) ?: return
        cmd.bindIndexBuffer(indices.buffer.handle, 0L, indices.indexType)
        // Example: 12 pending vertices are three quads, so indexCountFor gives 12 / 4 * 6 = 18
        // indices, read from the shared quad index buffer.
        cmd.drawIndexed(indexCountFor(7, count) ?: 0)
        FrameProfiler.count("draws.recorded")
    }

    /**
     * Appends a quad batch to the pending draw without recording anything. Returns false when the
     * batch cannot share the pending draw's bindings or when its vertices are not contiguous with
     * the pending run.
     */
    private fun tryMerge(
        pipeline: RuntimeGraphicsPipeline,
        allocation: GpuBufferArena.Allocation,
        vertexCount: Int,
        vertexBytes: Int,
    ): Boolean {
        val pending = pendingBuffer ?: return false
        if (pendingPipeline !== pipeline) return false
        // Contiguity matters because the merged draw is a single vertex range; a batch written to
        // a new arena buffer, or after a gap, has to start a new draw.
        if (allocation.buffer !== pending || allocation.offset != pendingEndOffset) return false
        if (FrameManager.currentRenderingGeneration != pendingGeneration) return false
        // These checks catch changes made since queuing, such as a setPipeline for another
        // pipeline or a uniform change that bumped RenderState.uniformStateVersion.
        if (boundPipeline !== pipeline) return false
        if (pushedPipeline !== pipeline) return false
        if (pushedUniformStateVersion != RenderState.uniformStateVersion) return false
        // Descriptor state must already match, because merging skips textureDescriptorBinding()
        if (!descriptorStateMatches(pipeline)) return false

        // Example: 8 pending vertices plus a 4-vertex batch give 12, later drawn as 18 indices.
        // The end offset advances by the batch's bytes, so the next batch must start exactly
        // there.
        pendingVertexCount += vertexCount
        pendingEndOffset += vertexBytes
        FrameProfiler.count("draws.merged")
        return true
    }

    /**
     * With no sampler bindings there is nothing to match. Otherwise the last bound state must
     * belong to this pipeline, and its images must still be the ones bound now.
     */
    private fun descriptorStateMatches(pipeline: RuntimeGraphicsPipeline): Boolean {
        val bindings = pipeline.samplerBindings
        if (bindings.isEmpty()) return true
        val state = boundSamplerState ?: return false
        return state.pipeline === pipeline && state.matchesCurrentBindings(bindings)
    }

    /**
     * Entry point for client-side vertex data. It copies vertexBytes bytes (m_87337626() of the
     * format times vertexCount) into the current image's arena, then merges, queues or records the
     * draw.
     */
    @JvmStatic
    fun draw(vertexData: ByteBuffer, mode: Int, vertexFormat: C_26773790, vertexCount: Int, shaderKey: String) {
        if (!FrameManager.isRecording() || vertexCount <= 0) {
            return
        }

        FrameProfiler.count("draws")
        RenderState.setTopologyFromGl(mode)
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, vertexFormat)
        val vertexBytes = vertexFormat.m_87337626() * vertexCount
        // The data is copied before the merge check because contiguity is judged from where this
        // allocation landed.
        val allocation = currentImmediateVertices().append(vertexData, vertexBytes)

        // QUADS: defer and coalesce consecutive CPU-recorded quad batches that
        // share a pipeline
        val isQuads = mode == 7 && vertexCount % 4 == 0
        // Mode 7 with a vertex count not divisible by 4 is not treated as quads; it goes on to
        // recordGeometry, where indexCountFor throws.
        if (isQuads && tryMerge(pipeline, allocation, vertexCount, vertexBytes)) {
            return
        }

        // Any pending draw is recorded first, so it is emitted ahead of this one and under the
        // bindings it was merged with, before setPipeline can change them.
        flushPendingDraw()
        setPipeline(pipeline)

        // A quad batch that could not merge becomes the new pending draw. setPipeline above has
        // already bound its state, and tryMerge later relies on that state.
        if (isQuads) {
            pendingBuffer = allocation.buffer
            pendingOffset = allocation.offset
            pendingEndOffset = allocation.offset + vertexBytes
            pendingVertexCount = vertexCount
            pendingPipeline = pipeline
            pendingGeneration = FrameManager.currentRenderingGeneration
        } else {
            // Non-quad modes are recorded at once and never pend.
            recordGeometry(allocation.buffer, allocation.offset, mode, vertexCount)
        }
    }

    /**
     * Draws from a caller-owned GPU buffer starting at offset 0; these draws are never queued or
     * merged.
     */
    fun drawBuffer(vertexBuffer: GpuBuffer, mode: Int, vertexCount: Int, pipeline: RuntimeGraphicsPipeline) {
        if (!FrameManager.isRecording() || vertexCount <= 0) {
            return
        }

        flushPendingDraw()
        RenderState.setTopologyFromGl(mode)
        drawUploaded(vertexBuffer, 0L, mode, vertexCount, pipeline)
    }

    fun beginFrame() {
        // The pending draw is discarded without being recorded. Clearing it first makes the flush
        // inside invalidatePipelineBinding do nothing.
        pendingBuffer = null
        pendingPipeline = null
        pendingVertexCount = 0
        // Only the current image's arena is reset; arenas of other image indices keep their data.
        currentImmediateVertices().reset()
        FrameProfiler.gauge("gpu.immediate-vertex", immediateVertices.sumOf { it.allocatedBytes })
        invalidatePipelineBinding()
        EntityBrightnessCache.clear()
    }

    fun invalidatePipelineBinding() {
        // Flushing first lets the queued draw use the bindings it was merged against before they
        // are forgotten. After this, the next setPipeline rebinds and repushes everything.
        flushPendingDraw()
        lastUniformStateVersion = Long.MIN_VALUE
        boundPipeline = null
        boundDescriptorKey = null
        boundRenderingGeneration = Long.MIN_VALUE
        boundSamplerState = null
        pushedUniformStateVersion = Long.MIN_VALUE
        pushedPipeline = null
    }

    /** Waits for the device, then drops every cached descriptor set and resets the pools. */
    fun resetDescriptorCaches() {
        device.waitIdle()
        descriptorSets.clear()
        descriptorStates.clear()
        // Pools are reset, not destroyed, and reused from index 0. The waitIdle above keeps sets
        // from being reset while submitted commands may still use them.
        descriptorPools.forEach { it.reset() }
        activeDescriptorPoolIndex = 0
        invalidatePipelineBinding()
    }

    /**
     * Uses GraphiteVertexFormat.NONE and binds no vertex buffer; three vertices are drawn without
     * indices.
     */
    fun drawFullscreenTriangle(shaderKey: String) {
        if (!FrameManager.isRecording()) {
            return
        }
        flushPendingDraw()
        // GL_TRIANGLES
        RenderState.setTopologyFromGl(4)
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, GraphiteVertexFormat.NONE)
        setPipeline(pipeline)
        cmd.draw(3)
    }

    private fun drawUploaded(
        vertexBuffer: GpuBuffer,
        vertexOffset: Long,
        mode: Int,
        vertexCount: Int,
        pipeline: RuntimeGraphicsPipeline,
    ) {
        setPipeline(pipeline)
        recordGeometry(vertexBuffer, vertexOffset, mode, vertexCount)
    }

    /**
     * Modes 0, 1 and 4 get no index buffer and draw vertexCount vertices directly. The other modes
     * draw through a shared index buffer generated for their GL mode.
     */
    private fun recordGeometry(vertexBuffer: GpuBuffer, vertexOffset: Long, mode: Int, vertexCount: Int) {
        cmd.bindVertexBuffer(0, vertexBuffer.handle, vertexOffset)

        val indices = indicesFor(mode, vertexCount)
        if (indices == null) {
            cmd.draw(vertexCount)
        } else {
            cmd.bindIndexBuffer(indices.buffer.handle, 0L, indices.indexType)
            cmd.drawIndexed(indexCountFor(mode, vertexCount) ?: 0)
        }
    }

    /**
     * Shared binding path for every draw. It resolves descriptors, then binds the pipeline and
     * descriptor sets and pushes constants, each only where it differs from the cached
     * command-buffer state.
     */
    private fun setPipeline(pipeline: RuntimeGraphicsPipeline) {
        // Descriptor bindings are resolved from the textures currently bound to
        // each sampler's texture unit.
        val descriptorState = textureDescriptorBinding(pipeline)
        FrameManager.ensureRendering()
        val renderingGeneration = FrameManager.currentRenderingGeneration
        if (boundRenderingGeneration != renderingGeneration) {
            // A new rendering pass starts with nothing bound or pushed.
            boundRenderingGeneration = renderingGeneration
            boundPipeline = null
            boundDescriptorKey = null
            boundSamplerState = null
            pushedPipeline = null
            pushedUniformStateVersion = Long.MIN_VALUE
        }
        FrameManager.applyViewportAndScissor()
        // A new pipeline also gets its dynamic state defaults and polygon offset reapplied. Its
        // descriptor key is cleared so that the sets below are bound again.
        if (boundPipeline !== pipeline) {
            cmd.bindGraphicsPipeline(pipeline.pipeline)
            FrameManager.applyPipelineDynamicStateDefaults()
            RenderState.reapplyPolygonOffset()
            boundPipeline = pipeline
            boundDescriptorKey = null
            boundSamplerState = null
        }
        // descriptorState is null for pipelines without samplers, which leaves any earlier sets
        // untouched.
        if (descriptorState != null && descriptorState.key != boundDescriptorKey) {
            bindDescriptorSets(pipeline, descriptorState.sets)
            boundDescriptorKey = descriptorState.key
            boundSamplerState = descriptorState
        }

        // Only the first push constant range is used; a pipeline without any range skips pushing
        // entirely.
        val pushRange = pipeline.layout.config.pushConstantRanges.firstOrNull() ?: return
        val uniformStateVersion = RenderState.uniformStateVersion
        // Nothing has changed since the last push to this same pipeline, so the command buffer
        // already holds these values.
        if (pushedPipeline === pipeline && pushedUniformStateVersion == uniformStateVersion) {
            return
        }

        // If pushConstants already holds this version, for example after a push for another
        // pipeline, no refill is needed and the mask is treated as 0.
        val staleMask = if (lastUniformStateVersion == uniformStateVersion) {
            0
        } else {
            RenderState.uniformDirtyMask
        }
        // Example: a dirty mask of 2 or 3 is partial, while 4 or 6 has a bit outside 3 and forces
        // fillPushConstants.
        val partialOnly = staleMask != 0 && (staleMask and PARTIAL_DIRTY_BITS.inv()) == 0
        if (lastUniformStateVersion != uniformStateVersion) {
            if (partialOnly) {
                // Bit 2: shader color, bit 1: model offset
                if (staleMask and 2 != 0) {
                    val source = RenderState.shaderColor.buffer
                    // Absolute puts patch bytes 64 to 79 in place without moving the buffer
                    // position.
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET, source.getFloat(0))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 4, source.getFloat(4))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 8, source.getFloat(8))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 12, source.getFloat(12))
                }
                if (staleMask and 1 != 0) {
                    val source = RenderState.modelOffset
                    // Model offset lands at bytes 96 to 107, after shader color and fog color.
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET, source.getFloat(0))
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET + 4, source.getFloat(4))
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET + 8, source.getFloat(8))
                }
            } else {
                // A full refill rewrites every field from the current render state.
                fillPushConstants()
            }
            lastUniformStateVersion = uniformStateVersion
            // Clearing the dirty mask after writing means the next version change reports only
            // bits set since this point.
            RenderState.clearUniformDirtyMask()
        }

        // The range is clamped to the 256-byte block; for example, offset 0 with size 300 becomes
        // size 256.
        val rangeOffset = pushRange.offset.coerceAtLeast(0)
        val rangeSize = pushRange.size.coerceAtMost(PUSH_CONSTANT_BYTES - rangeOffset)
        var pushed = false
        // A partial push is enough only when this pipeline already received the rest of the block;
        // for a different pipeline, the full range is pushed instead.
        if (partialOnly && pushedPipeline === pipeline && rangeSize > 0) {
            // Example: mask 3 gives the span 64 to 108, mask 2 gives 64 to 80, and mask 1 gives 96
            // to 108.
            val spanStart = if (staleMask and 2 != 0) {
                PC_SHADER_COLOR_OFFSET
            } else {
                PC_MODEL_OFFSET_OFFSET
            }
            val spanEnd = if (staleMask and 1 != 0) {
                PC_MODEL_OFFSET_OFFSET + PC_MODEL_OFFSET_SIZE
            } else {
                PC_SHADER_COLOR_OFFSET + PC_SHADER_COLOR_SIZE
            }
            // Only use the cut when it covers every changed byte for the range
            if (rangeOffset <= spanStart && rangeOffset + rangeSize >= spanEnd) {
                val data = pushConstantsUploadView
                data.clear()
                // Position and limit select the span. spanStart is passed as the offset, so the
                // bytes land at their layout positions.
                data.position(spanStart)
                data.limit(spanEnd)
                cmd.pushConstants(pipeline.layout, pushRange.stageFlags, spanStart, data)
                pushed = true
            }
        }
        // Full-range push, used when the partial cut did not apply or the range did not cover it.
        if (!pushed && rangeSize > 0) {
            val data = pushConstantsUploadView
            data.clear()
            data.position(rangeOffset)
            data.limit(rangeOffset + rangeSize)
            cmd.pushConstants(pipeline.layout, pushRange.stageFlags, rangeOffset, data)
        }
        // Marks this pipeline as holding the current version, which the early return above checks.
        pushedPipeline = pipeline
        pushedUniformStateVersion = uniformStateVersion
    }

    /**
     * Writes the block in order from byte 0: MVP at 0 to 63, shader color 64 to 79, fog color 80
     * to 95, model offset 96 to 107, alpha cutout 108, fog start 112, fog end 116, flags 120, fog
     * density 124, lightmap coords 128 and 132, screen size 136 and 140. Light directions follow
     * from 144, then the texture matrix and overlay color.
     */
    private fun fillPushConstants() {
        pushConstants.clear()
        copy(RenderState.MVP.buffer, 64)
        copy(RenderState.shaderColor.buffer, 16)
        copy(RenderState.shaderFogColor.buffer, 16)
        pushConstants.putFloat(RenderState.modelOffset.getFloat(0))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(4))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(8))
        pushConstants.putFloat(RenderState.alphaCutout)
        val fogStart: Float
        val fogEnd: Float
        val fogDensity: Float
        // Fog start, end and density are written as zero when fog is off.
        if (RenderSystem.isFogEnabled) {
            fogStart = RenderSystem.getFogStart()
            fogEnd = RenderSystem.getFogEnd()
            fogDensity = RenderSystem.getFogDensity()
        } else {
            fogStart = 0.0f
            fogEnd = 0.0f
            fogDensity = 0.0f
        }
        // The flags are an int bit pattern (1 for lighting, 2 for lightmap) stored unchanged by
        // reinterpreting its bits as a float; with both enabled, the bits of integer 3 are stored.
        val flags = (if (RenderState.lightingEnabled) 1 else 0) or
            (if (RenderState.lightmapEnabled) 2 else 0)
        pushConstants.putFloat(fogStart)
        pushConstants.putFloat(fogEnd)
        pushConstants.putFloat(java.lang.Float.intBitsToFloat(flags))
        pushConstants.putFloat(fogDensity)
        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(4))
        val screenSize = RenderState.screenSize.buffer
        pushConstants.putFloat(screenSize.getFloat(0))
        pushConstants.putFloat(screenSize.getFloat(4))
        RenderState.putModelSpaceLightDirections(pushConstants)
        copy(RenderState.textureMatrix.buffer, 64)
        copy(RenderState.overlayColor.buffer, 16)
        // flip sets the limit to the bytes written. setPipeline pushes through the separate upload
        // view and sets that view's limits itself.
        pushConstants.flip()
    }

    /**
     * Returns the sampler state for the textures currently bound to this pipeline's units. It
     * first looks for a matching state already recorded for the pipeline; otherwise it builds a
     * new state from the shared set cache, allocating and writing sets only for a new key.
     */
    private fun textureDescriptorBinding(pipeline: RuntimeGraphicsPipeline): BoundSamplerState? {
        val samplerBindings = pipeline.samplerBindings
        if (samplerBindings.isEmpty()) {
            return null
        }

        descriptorStates[pipeline]?.firstOrNull { it.matchesCurrentBindings(samplerBindings) }?.let {
            return it
        }

        val identities = ArrayList<TextureDescriptorIdentity>(samplerBindings.size)
        val textures = arrayOfNulls<GraphiteImage>(samplerBindings.size)
        samplerBindings.indices.forEach { index ->
            val binding = samplerBindings[index]
            val texture = textureForBinding(binding.textureUnit)
            // readOnlyLayout is called on each resolved texture before any descriptor that
            // references it is written with ShaderReadOnlyOptimal.
            texture.readOnlyLayout()
            identities += TextureDescriptorIdentity(texture, texture.getSampler())
            textures[index] = texture
        }
        val key = DescriptorCacheKey(pipeline, identities)
        // computeIfAbsent allocates only for an unseen key; an equal key built by another state
        // reuses the sets already written.
        val sets = descriptorSets.computeIfAbsent(key) {
            allocateAndWriteDescriptors(pipeline, samplerBindings, textures)
        }
        // Each new state is appended to the pipeline's list, even when its sets came from the
        // cache.
        val state = BoundSamplerState(pipeline, key, sets, samplerBindings, textures)
        val states = descriptorStates[pipeline]
        if (states != null) {
            states += state
        } else {
            descriptorStates[pipeline] = arrayListOf(state)
        }
        return state
    }

    /**
     * Allocates one set per layout of the pipeline, then writes one combined image sampler per
     * binding into the set at that binding's descriptorSetIndex, all in a single update.
     */
    private fun allocateAndWriteDescriptors(
        pipeline: RuntimeGraphicsPipeline,
        samplerBindings: List<RuntimeSamplerBinding>,
        textures: Array<GraphiteImage?>,
    ): List<DescriptorSet> {
        val sets = allocateDescriptorSets(pipeline)
        device.updateDescriptorSets(
            samplerBindings.mapIndexed { index, binding ->
                val texture = requireNotNull(textures[index])
                DescriptorSetWrite.ImageWrite(
                    sets[binding.descriptorSetIndex],
                    binding.binding,
                    DescriptorType.CombinedImageSampler,
                    listOf(
                        ImageDescriptorInfo(
                            texture.descriptorImageView(),
                            ImageLayout.ShaderReadOnlyOptimal,
                            texture.descriptorSampler(),
                        ),
                    ),
                )
            },
        )
        return sets
    }

    /**
     * Binds sets in runs of consecutive set numbers, because one bind covers consecutive numbers
     * starting at firstSet. Example: numbers [0, 1, 3] bind sets 0 and 1 from 0, then set 3 from
     * 3.
     */
    private fun bindDescriptorSets(pipeline: RuntimeGraphicsPipeline, sets: List<DescriptorSet>) {
        var first = 0
        while (first < sets.size) {
            val firstSet = pipeline.descriptorSetNumbers[first]
            var end = first + 1
            while (
                end < sets.size &&
                pipeline.descriptorSetNumbers[end] ==
                pipeline.descriptorSetNumbers[end - 1] + 1
            ) {
                end++
            }
            // The whole list is passed when it forms a single run, which avoids creating a
            // sublist.
            val contiguousSets = if (first == 0 && end == sets.size) {
                sets
            } else {
                sets.subList(first, end)
            }
            cmd.bindDescriptorSets(pipeline.layout, contiguousSets, firstSet)
            first = end
        }
    }

    /**
     * Tries pools from the active index onward. A failed allocation advances the index for good,
     * so later allocations skip full pools until resetDescriptorCaches.
     */
    private fun allocateDescriptorSets(pipeline: RuntimeGraphicsPipeline): List<DescriptorSet> {
        val allocations = pipeline.setLayouts.map { DescriptorSetAllocation(it) }
        while (activeDescriptorPoolIndex < descriptorPools.size) {
            val pool = descriptorPools[activeDescriptorPoolIndex]
            try {
                return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
            } catch (_: VulkanResultException) {
                activeDescriptorPoolIndex++
            }
        }

        // When every pool has failed, a new pool is created and becomes active; an allocation that
        // fails there throws to the caller.
        val pool = createDescriptorPool()
        descriptorPools += pool
        activeDescriptorPoolIndex = descriptorPools.lastIndex
        return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
    }

    private fun createDescriptorPool(): DescriptorPool {
        return device.createDescriptorPool(
            DescriptorPoolConfig(
                DESCRIPTOR_SETS_PER_POOL,
                listOf(
                    DescriptorPoolSize(
                        DescriptorType.CombinedImageSampler,
                        COMBINED_IMAGE_SAMPLERS_PER_POOL,
                    ),
                ),
            ),
        )
    }

    /**
     * Copies byteCount bytes into pushConstants at its position and then advances it. The source
     * is read from its position when enough bytes remain, otherwise from 0 when its capacity
     * allows; a 64-byte matrix buffer left at position 64 is read from 0. Throws when the source
     * is smaller than byteCount or pushConstants lacks room.
     */
    private fun copy(source: ByteBuffer, byteCount: Int) {
        val sourceOffset = when {
            source.remaining() >= byteCount -> source.position()
            source.capacity() >= byteCount -> 0
            else -> throw IllegalArgumentException("Source buffer does not contain $byteCount bytes.")
        }
        val targetOffset = pushConstants.position()
        require(pushConstants.remaining() >= byteCount) {
            "Push constants do not have room for $byteCount bytes."
        }
        MemoryUtil.memCopy(
            MemoryUtil.memAddress0(source) + sourceOffset,
            MemoryUtil.memAddress0(pushConstants) + targetOffset,
            byteCount.toLong(),
        )
        pushConstants.position(targetOffset + byteCount)
    }

    /**
     * A null image index maps to arena 0; arenas are created up to the needed index.
     */
    private fun currentImmediateVertices(): GpuBufferArena {
        val index = FrameManager.currentImageIndex ?: 0
        ensureImmediateVertexBuffers(index + 1)
        return immediateVertices[index]
    }

    private fun ensureImmediateVertexBuffers(requiredSize: Int) {
        while (immediateVertices.size < requiredSize) {
            immediateVertices += GpuBufferArena(BufferUsage.vertexBuffer, INITIAL_VERTEX_BYTES)
        }
    }

    /**
     * Returns null for modes drawn without indices. 16-bit indices are used up to 65535 vertices
     * and 32-bit indices beyond that. Example: mode 7 with 16-bit indices uses key 7 shl 1 = 14,
     * and with 32-bit indices key 15.
     */
    private fun indicesFor(mode: Int, vertexCount: Int): CachedIndexBuffer? {
        indexCountFor(mode, vertexCount) ?: return null

        val indexType = if (vertexCount <= 0xFFFF) IndexType.UnsignedShort else IndexType.UnsignedInt
        val key = mode shl 1 or if (indexType == IndexType.UnsignedShort) 0 else 1
        // The unlocked read serves the common hit. compute rechecks atomically for the key, so
        // only one new buffer replaces an undersized one.
        return indexBuffers[key]?.takeIf { fitsVertexCount(mode, it, vertexCount) }
            ?: indexBuffers.compute(key) { _, current ->
                if (current != null && fitsVertexCount(mode, current, vertexCount)) {
                    return@compute current
                }
                // A replaced buffer is handed to FrameManager.deferUploadRelease rather than freed
                // at once.
                current?.let { FrameManager.deferUploadRelease(it.buffer) }
                val grownVertexCount = growVertexCount(mode, vertexCount)
                val grownIndexCount = indexCountFor(mode, grownVertexCount) ?: 0
                createIndexBuffer(mode, grownVertexCount, grownIndexCount, indexType)
            }
    }

    // A line loop's closing segment depends on its exact vertex count
    private fun fitsVertexCount(mode: Int, cached: CachedIndexBuffer, vertexCount: Int): Boolean {
        // Other modes reuse any buffer generated for at least as many vertices, because their
        // indices for a smaller count are a prefix of the larger buffer, and only indexCountFor
        // indices are drawn.
        return if (mode == 2) cached.maxVertexCount == vertexCount else cached.maxVertexCount >= vertexCount
    }

    /**
     * Rounds the vertex count up to the next power of two so the cache grows in few steps, while
     * line loops keep the exact count. Example: 5 strip vertices build a buffer for 8 (18
     * indices), and 12 quad vertices build one for 16 (24 indices).
     */
    private fun growVertexCount(mode: Int, vertexCount: Int): Int {
        if (mode == 2) {
            return vertexCount
        }
        var grown = 1
        while (grown < vertexCount) {
            grown = grown shl 1
        }
        return if (mode == 7) (grown + 3) / 4 * 4 else grown
    }

    // Modes are GL draw modes
    private fun indexCountFor(mode: Int, vertexCount: Int): Int? {
        // Counts below the primitive minimum give 0 indices. A 5-vertex fan gives (5 - 2) * 3 = 9,
        // a 3-vertex line loop gives 6 for segments 0-1, 1-2 and 2-0, and 8 quad vertices give 12.
        // Modes outside 0 to 7 throw.
        return when (mode) {
            // GL_POINTS, GL_LINES, GL_TRIANGLES draw without indices
            0, 1, 4 -> null
            // GL_LINE_LOOP
            2 -> if (vertexCount < 2) 0 else vertexCount * 2
            // GL_LINE_STRIP
            3 -> if (vertexCount < 2) 0 else (vertexCount - 1) * 2
            // GL_TRIANGLE_STRIP
            5 -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            // GL_TRIANGLE_FAN
            6 -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            // GL_QUADS
            7 -> {
                if (vertexCount % 4 != 0) {
                    throw IllegalArgumentException("GL_QUADS requires vertexCount % 4 == 0.")
                }
                vertexCount / 4 * 6
            }

            else -> throw IllegalStateException("Unsupported draw mode: $mode")
        }
    }

    /**
     * Writes indices for vertexCount vertices into native-order staging memory, then uploads them
     * into a new Upload-memory index buffer sized to the bytes written. The staging memory is
     * freed in finally, even if the upload throws.
     */
    private fun createIndexBuffer(mode: Int, vertexCount: Int, indexCount: Int, indexType: IndexType): CachedIndexBuffer {
        val bytesPerIndex = when (indexType) {
            IndexType.UnsignedShort -> 2
            IndexType.UnsignedInt -> 4
            IndexType.UnsignedByte -> 1
        }
        val buffer = MemoryUtil.memAlloc(indexCount * bytesPerIndex).order(ByteOrder.nativeOrder())

        try {
            when (mode) {
                // GL_LINE_LOOP
                2 -> {
                    // The modulo closes the loop; with 3 vertices, the last pair is 2, 0.
                    for (i in 0 until vertexCount) {
                        putIndex(buffer, i, indexType)
                        putIndex(buffer, (i + 1) % vertexCount, indexType)
                    }
                }

                // GL_LINE_STRIP
                3 -> {
                    for (i in 0 until vertexCount - 1) {
                        putIndex(buffer, i, indexType)
                        putIndex(buffer, i + 1, indexType)
                    }
                }

                // GL_TRIANGLE_STRIP
                5 -> {
                    for (i in 0 until vertexCount - 2) {
                        // Odd triangles swap their first two vertices so that every strip triangle
                        // keeps the same winding; for example, i = 1 gives 2, 1, 3.
                        if (i and 1 == 0) {
                            putIndex(buffer, i, indexType)
                            putIndex(buffer, i + 1, indexType)
                            putIndex(buffer, i + 2, indexType)
                        } else {
                            putIndex(buffer, i + 1, indexType)
                            putIndex(buffer, i, indexType)
                            putIndex(buffer, i + 2, indexType)
                        }
                    }
                }

                // GL_TRIANGLE_FAN
                6 -> {
                    // Every triangle shares vertex 0; for example, 4 vertices give 0, 1, 2 and 0,
                    // 2, 3.
                    for (i in 1 until vertexCount - 1) {
                        putIndex(buffer, 0, indexType)
                        putIndex(buffer, i, indexType)
                        putIndex(buffer, i + 1, indexType)
                    }
                }

                // GL_QUADS
                7 -> {
                    // Each quad becomes the triangles (base, base+1, base+2) and (base+2, base+3,
                    // base); the second quad emits 4, 5, 6, 6, 7, 4.
                    var base = 0
                    while (base < vertexCount) {
                        putIndex(buffer, base, indexType)
                        putIndex(buffer, base + 1, indexType)
                        putIndex(buffer, base + 2, indexType)
                        putIndex(buffer, base + 2, indexType)
                        putIndex(buffer, base + 3, indexType)
                        putIndex(buffer, base, indexType)
                        base += 4
                    }
                }

                else -> throw IllegalStateException("Unsupported draw mode: $mode")
            }

            buffer.flip()
            val gpuBuffer = GpuBuffer(BufferUsage.indexBuffer, buffer.remaining().toLong(), MemoryUsage.Upload)
            gpuBuffer.upload(buffer, buffer.remaining())
            return CachedIndexBuffer(gpuBuffer, indexType, vertexCount)
        } finally {
            MemoryUtil.memFree(buffer)
        }
    }

    private fun putIndex(buffer: ByteBuffer, value: Int, indexType: IndexType) {
        when (indexType) {
            // toShort keeps the low 16 bits, so values 32768 to 65535 are stored with the unsigned
            // bit pattern the 16-bit index type reads.
            IndexType.UnsignedShort -> buffer.putShort(value.toShort())
            IndexType.UnsignedInt -> buffer.putInt(value)
            IndexType.UnsignedByte -> buffer.put(value.toByte())
        }
    }

    /**
     * A disabled unit, or a unit with nothing bound, resolves to the white texture, so every
     * sampler binding always gets an image.
     */
    private fun textureForBinding(textureUnit: Int): GraphiteImage {
        return if (RenderSystem.isTextureEnabled(textureUnit)) {
            Textures.getBoundTexture(textureUnit) ?: Textures.whiteTexture
        } else {
            Textures.whiteTexture
        }
    }

    /**
     * Equality covers the pipeline plus the ordered image and sampler pair of each binding, so the
     * same textures in a different order give a different key.
     */
    private data class DescriptorCacheKey(
        val pipeline: RuntimeGraphicsPipeline,
        val identities: List<TextureDescriptorIdentity>,
    )

    /**
     * The image is compared through GraphiteImage's equals and the sampler by value; a texture
     * whose sampler changes yields a new key.
     */
    private data class TextureDescriptorIdentity(
        val image: GraphiteImage,
        val sampler: Long,
    )

    /**
     * maxVertexCount is the vertex count the indices were generated for, which fitsVertexCount
     * compares against.
     */
    private data class CachedIndexBuffer(
        val buffer: GpuBuffer,
        val indexType: IndexType,
        val maxVertexCount: Int,
    )

    /**
     * Descriptor sets resolved for one pipeline, together with the bindings and images they were
     * built from, so later draws can reuse them while the same images stay bound.
     */
    private class BoundSamplerState(
        val pipeline: RuntimeGraphicsPipeline,
        val key: DescriptorCacheKey,
        val sets: List<DescriptorSet>,
        val samplerBindings: List<RuntimeSamplerBinding>,
        val textures: Array<GraphiteImage?>,
    ) {
        /**
         * Textures are compared by identity and resolved again through textureForBinding on every
         * call, so a state matches only while the same image objects are bound.
         * Each image must also still have the sampler its descriptors were written with.
         */
        fun matchesCurrentBindings(bindings: List<RuntimeSamplerBinding>): Boolean {
            if (bindings.size != samplerBindings.size) {
                return false
            }
            for (index in bindings.indices) {
                if (
                    bindings[index] != samplerBindings[index] ||
                    textureForBinding(bindings[index].textureUnit) !== textures[index]
                ) {
                    return false
                }
                if (textures[index]?.getSampler() != key.identities[index].sampler) {
                    return false
                }
            }
            return true
        }
    }
}
