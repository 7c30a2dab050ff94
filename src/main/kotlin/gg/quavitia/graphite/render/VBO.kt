package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline

import java.nio.ByteBuffer

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.joml.Matrix4f

/**
 * Vertex buffer wrapper backed by a Graphite buffer.
 */
class VBO {
    private val vertexBuffer = GpuBuffer(BufferUsage.vertexBuffer)
    private var vertexCount: Int = 0
    private var mode: Int = -1

    /**
     * Upload vertex data with a draw mode.
     *
     * @param meshData Serialized vertex stream matching [format].
     * @param format Vertex format
     * @param mode Primitive mode
     * @param vertexCount Number of vertices
     */
    fun upload(meshData: ByteBuffer?, format: C_26773790, mode: Int, vertexCount: Int) {
        upload(meshData, format, vertexCount)
        // Set after the inner upload, so this mode stays even when empty input reset it to -1;
        // draw() still skips because vertexCount is 0.
        this.mode = mode
    }

    /**
     * Upload vertex data
     *
     * @param meshData Serialized vertex stream matching [format].
     * @param format Vertex format
     * @param vertexCount Number of vertices
     */
    fun upload(meshData: ByteBuffer?, format: C_26773790, vertexCount: Int) {
        // Null data or a non-positive count clears the draw state and leaves the buffer contents
        // as they are.
        if (meshData == null || vertexCount <= 0) {
            this.vertexCount = 0
            this.mode = -1
            return
        }

        this.vertexCount = vertexCount
        // For example, 24 from the format times 100 vertices uploads 2400 bytes.
        val byteCount = format.m_87337626() * vertexCount
        vertexBuffer.upload(meshData, byteCount)
    }

    /**
     * Draw with a shader.
     *
     * @param mv Model view matrix
     * @param projection Projection matrix
     * @param pipeline Graphics pipeline
     * @param mode Primitive mode
     */
    fun drawWithShader(mv: Matrix4f, projection: Matrix4f, pipeline: RuntimeGraphicsPipeline?, mode: Int) {
        if (vertexCount <= 0 || pipeline == null) return
        // Stored so a later draw() reuses this mode.
        this.mode = mode

        RenderState.applyMVP(mv, projection)
        Renderer.setPipeline(pipeline)
        Renderer.setUniforms(pipeline)

        GraphiteDraw.drawBuffer(vertexBuffer, mode, vertexCount, pipeline)

        // Restores the global matrices so later draws do not inherit this VBO's MVP.
        RenderState.applyMVP(RenderSystem.modelView(), RenderSystem.projection())
    }

    /**
     * Draw with the currently bound pipeline, if any.
     */
    fun draw() {
        val pipeline = Renderer.boundPipeline ?: return
        // A mode of -1 means no mode has been set yet, or it was cleared.
        if (vertexCount <= 0 || mode < 0) return

        Renderer.setUniforms(pipeline)
        GraphiteDraw.drawBuffer(vertexBuffer, mode, vertexCount, pipeline)
    }

    fun close() {
        vertexBuffer.close()
        vertexCount = 0
        mode = -1
    }
}
