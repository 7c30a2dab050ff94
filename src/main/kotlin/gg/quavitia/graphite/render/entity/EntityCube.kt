package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.buffers.GpuBuffer

import java.nio.ByteOrder

import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.lwjgl.system.MemoryUtil

/**
 * The unit cube every instanced model box is drawn from: centered on the origin with sides of 1,
 * 24 vertices (four per face) and 36 unsigned-short indices.
 *
 * A vertex is 20 bytes: the position as three floats, then two floats s and t. Faces come in the
 * order of a box's packed UV pairs (south +Z, north -Z, west -X, east +X, up +Y, down -Y), so the
 * face of a vertex is its index / 4. The face's UV is the pair's first corner mixed towards its
 * second by s for u and by t for v.
 */
object EntityCube {
    /**
     * Per face, four corners as x, y, z, s, t. The s and t of each corner place the UVs the way
     * the game's own box quads do.
     */
    private val VERTICES = floatArrayOf(
        // south (+Z)
        -0.5f, -0.5f, 0.5f, 0f, 0f,
        0.5f, -0.5f, 0.5f, 1f, 0f,
        0.5f, 0.5f, 0.5f, 1f, 1f,
        -0.5f, 0.5f, 0.5f, 0f, 1f,
        // north (-Z)
        0.5f, -0.5f, -0.5f, 0f, 0f,
        -0.5f, -0.5f, -0.5f, 1f, 0f,
        -0.5f, 0.5f, -0.5f, 1f, 1f,
        0.5f, 0.5f, -0.5f, 0f, 1f,
        // west (-X)
        -0.5f, -0.5f, -0.5f, 0f, 0f,
        -0.5f, -0.5f, 0.5f, 1f, 0f,
        -0.5f, 0.5f, 0.5f, 1f, 1f,
        -0.5f, 0.5f, -0.5f, 0f, 1f,
        // east (+X)
        0.5f, -0.5f, 0.5f, 0f, 0f,
        0.5f, -0.5f, -0.5f, 1f, 0f,
        0.5f, 0.5f, -0.5f, 1f, 1f,
        0.5f, 0.5f, 0.5f, 0f, 1f,
        // up (+Y)
        0.5f, 0.5f, -0.5f, 1f, 1f,
        -0.5f, 0.5f, -0.5f, 0f, 1f,
        -0.5f, 0.5f, 0.5f, 0f, 0f,
        0.5f, 0.5f, 0.5f, 1f, 0f,
        // down (-Y)
        0.5f, -0.5f, 0.5f, 1f, 1f,
        -0.5f, -0.5f, 0.5f, 0f, 1f,
        -0.5f, -0.5f, -0.5f, 0f, 0f,
        0.5f, -0.5f, -0.5f, 1f, 0f,
    )

    /**
     * Nothing is allocated on the GPU until [upload] runs.
     */
    val vertexBuffer = GpuBuffer(BufferUsage.vertexBuffer)
    val indexBuffer = GpuBuffer(BufferUsage.indexBuffer)

    private var uploaded = false

    /**
     * Fills both buffers once; later calls do nothing until [destroy].
     */
    fun upload() {
        if (uploaded) return
        val vertices = MemoryUtil.memAlloc(VERTICES.size * 4).order(ByteOrder.nativeOrder())
        // Two triangles per face, 0-1-2 and 0-2-3 of its four corners.
        val indices = MemoryUtil.memAlloc(36 * 2).order(ByteOrder.nativeOrder())
        try {
            vertices.asFloatBuffer().put(VERTICES)
            for (face in 0 until 6) {
                val base = face * 4
                for (corner in intArrayOf(0, 1, 2, 0, 2, 3)) {
                    indices.putShort((base + corner).toShort())
                }
            }
            indices.flip()
            vertexBuffer.upload(vertices, VERTICES.size * 4)
            indexBuffer.upload(indices, 36 * 2)
        } finally {
            MemoryUtil.memFree(vertices)
            MemoryUtil.memFree(indices)
        }
        uploaded = true
    }

    fun destroy() {
        vertexBuffer.close()
        indexBuffer.close()
        uploaded = false
    }
}
