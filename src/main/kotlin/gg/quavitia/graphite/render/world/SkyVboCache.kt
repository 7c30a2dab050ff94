package gg.quavitia.graphite.render.world

import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.pipeline.RenderSystem

import java.nio.ByteOrder

import kotlin.jvm.JvmStatic

import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.system.MemoryUtil

/**
 * The fixed sky geometry in one vertex buffer, built on the first draw: the end sky box, the sun
 * quad and one moon quad per phase. Vertices are 20 bytes (position, then texture u and v) in
 * triangle lists, drawn through [SkyVboRenderer] with the current transform and texture.
 */
object SkyVboCache {
    private const val END_SKY_FIRST = 0
    private const val END_SKY_VERTICES = 36
    private const val SUN_FIRST = END_SKY_FIRST + END_SKY_VERTICES
    private const val QUAD_VERTICES = 6
    private const val MOON_FIRST = SUN_FIRST + QUAD_VERTICES
    private const val MOON_PHASES = 8
    private const val VERTEX_COUNT = MOON_FIRST + MOON_PHASES * QUAD_VERTICES

    private val vertexBuffer = GpuBuffer(BufferUsage.vertexBuffer)
    private var uploaded = false

    /**
     * Six faces 100 units out, each tiling the texture 16 times per side.
     */
    @JvmStatic
    fun drawEndSky() = draw(END_SKY_FIRST, END_SKY_VERTICES, SkyBlendMode.Alpha)

    @JvmStatic
    fun drawSun() = draw(SUN_FIRST, QUAD_VERTICES, SkyBlendMode.Additive)

    /**
     * The texture holds the phases in a 4x2 grid, read row by row.
     */
    @JvmStatic
    fun drawMoon(phase: Int) {
        val cell = phase % MOON_PHASES
        draw(MOON_FIRST + cell * QUAD_VERTICES, QUAD_VERTICES, SkyBlendMode.Additive)
    }

    private fun draw(firstVertex: Int, vertexCount: Int, blendMode: SkyBlendMode) {
        upload()
        // The draw reads the transform from the render state, so pending matrix edits go first.
        RenderSystem.flushMatrices()
        SkyVboRenderer.draw(vertexBuffer, firstVertex, vertexCount, blendMode)
    }

    private fun upload() {
        if (uploaded) return
        val vertices = FloatArray(VERTEX_COUNT * 5)
        var index = 0
        fun quad(corners: Array<Vector3f>, uv: FloatArray) {
            // Corners 0-1-2 and 0-2-3, each followed by its u and v.
            for (corner in intArrayOf(0, 1, 2, 0, 2, 3)) {
                val position = corners[corner]
                vertices[index++] = position.x
                vertices[index++] = position.y
                vertices[index++] = position.z
                vertices[index++] = uv[corner * 2]
                vertices[index++] = uv[corner * 2 + 1]
            }
        }

        // End sky: the bottom face, then five copies of it turned about x and z to close the box.
        val endSkyTurns = arrayOf(
            Matrix4f(),
            Matrix4f().rotateX(Math.toRadians(90.0).toFloat()),
            Matrix4f().rotateX(Math.toRadians(-90.0).toFloat()),
            Matrix4f().rotateX(Math.toRadians(180.0).toFloat()),
            Matrix4f().rotateZ(Math.toRadians(90.0).toFloat()),
            Matrix4f().rotateZ(Math.toRadians(-90.0).toFloat()),
        )
        for (turn in endSkyTurns) {
            quad(
                arrayOf(
                    turn.transformPosition(Vector3f(-100f, -100f, -100f)),
                    turn.transformPosition(Vector3f(-100f, -100f, 100f)),
                    turn.transformPosition(Vector3f(100f, -100f, 100f)),
                    turn.transformPosition(Vector3f(100f, -100f, -100f)),
                ),
                floatArrayOf(0f, 0f, 0f, 16f, 16f, 16f, 16f, 0f),
            )
        }

        quad(
            arrayOf(Vector3f(-30f, 100f, -30f), Vector3f(30f, 100f, -30f), Vector3f(30f, 100f, 30f), Vector3f(-30f, 100f, 30f)),
            floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f),
        )

        for (cell in 0 until MOON_PHASES) {
            val u0 = (cell % 4) / 4f
            val v0 = (cell / 4) / 2f
            val u1 = (cell % 4 + 1) / 4f
            val v1 = (cell / 4 + 1) / 2f
            quad(
                arrayOf(Vector3f(-20f, -100f, 20f), Vector3f(20f, -100f, 20f), Vector3f(20f, -100f, -20f), Vector3f(-20f, -100f, -20f)),
                floatArrayOf(u1, v1, u0, v1, u0, v0, u1, v0),
            )
        }

        val bytes = MemoryUtil.memAlloc(vertices.size * 4).order(ByteOrder.nativeOrder())
        try {
            bytes.asFloatBuffer().put(vertices)
            vertexBuffer.upload(bytes, vertices.size * 4)
        } finally {
            MemoryUtil.memFree(bytes)
        }
        uploaded = true
    }
}
