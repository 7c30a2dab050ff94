package gg.quavitia.graphite.gui

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.render.Pipelines

import java.nio.ByteBuffer
import java.nio.ByteOrder

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_90362304
import org.lwjgl.opengl.GL11

/**
 * A panorama cube map, named by the base id of its six face textures, `<base>_0.png` to
 * `<base>_5.png`: front, right, back, left, top, bottom. The game's texture manager loads and binds
 * them.
 */
class CubeMap(val base: C_22168528) {
    private val faces = List(FACES.size) { C_22168528("${base}_$it.png") }

    /**
     * Draws the cube around the camera over the whole target: a perspective view turned by
     * [pitch] and [yaw] degrees, the faces tinted by [alpha] and blended with the normal alpha
     * blend. The matrices, the depth, cull and blend switches, the blend function and the shader
     * colour are as before afterwards; the last face stays bound.
     */
    fun render(pitch: Float, yaw: Float, alpha: Float) {
        val mc = Minecraft.m_20213497()
        val matrixMode = RenderSystem.matrixMode()
        val wasDepthTestEnabled = RenderState.depthTest
        val wasCullEnabled = RenderState.cull
        val blend = PipelineState.blendInfo
        val wasBlendEnabled = blend.enabled
        val oldBlendFactors = intArrayOf(blend.srcRgbFactor, blend.dstRgbFactor, blend.srcAlphaFactor, blend.dstAlphaFactor)
        val shaderColor = RenderState.shaderColor.buffer
        val oldShaderColor = FloatArray(4) { shaderColor.getFloat(it * 4) }

        RenderSystem.matrixMode(RenderSystem.PROJECTION)
        RenderSystem.pushMatrix()
        RenderSystem.perspective(FOV_DEGREES, mc.f_31800787.toDouble() / mc.f_74192110, 0.05, 10.0)
        RenderSystem.matrixMode(RenderSystem.MODELVIEW)
        RenderSystem.pushMatrix()
        RenderSystem.loadIdentity()
        RenderSystem.rotate(pitch, 1f, 0f, 0f)
        RenderSystem.rotate(yaw, 0f, 1f, 0f)
        RenderSystem.flushMatrices()
        RenderState.disableDepthTest()
        RenderState.disableCull()
        RenderState.enableBlend()
        RenderState.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO)
        RenderState.setShaderColor(1f, 1f, 1f, alpha)

        try {
            val format = C_90362304.f_42968381
            val quad = ByteBuffer.allocateDirect(4 * format.m_87337626()).order(ByteOrder.nativeOrder())
            for ((index, face) in FACES.withIndex()) {
                quad.clear()
                // Corners from the top left, clockwise as seen from inside the cube.
                for ((right, up) in CORNERS) {
                    for (axis in 0 until 3) {
                        quad.putFloat(face[axis] + right * face[axis + 3] + up * face[axis + 6])
                    }
                    quad.putFloat((right + 1f) / 2f).putFloat((1f - up) / 2f)
                }
                quad.flip()
                mc.m_65924382().m_69671809(faces[index])
                // Drawn with the GUI pipeline for a position and texture format.
                GraphiteDraw.draw(quad, GL11.GL_QUADS, format, 4, Pipelines.getCorePipelineKey(format, true))
            }
        } finally {
            RenderState.setShaderColor(oldShaderColor[0], oldShaderColor[1], oldShaderColor[2], oldShaderColor[3])
            if (wasBlendEnabled) RenderState.enableBlend() else RenderState.disableBlend()
            blend.srcRgbFactor = oldBlendFactors[0]
            blend.dstRgbFactor = oldBlendFactors[1]
            blend.srcAlphaFactor = oldBlendFactors[2]
            blend.dstAlphaFactor = oldBlendFactors[3]
            if (wasCullEnabled) RenderState.enableCull() else RenderState.disableCull()
            if (wasDepthTestEnabled) RenderState.enableDepthTest() else RenderState.disableDepthTest()
            RenderSystem.popMatrix()
            RenderSystem.matrixMode(RenderSystem.PROJECTION)
            RenderSystem.popMatrix()
            RenderSystem.matrixMode(matrixMode)
            RenderSystem.flushMatrices()
        }
    }

    private companion object {
        const val FOV_DEGREES = 85.0

        /**
         * Per face: the centre, the right and the up direction (x, y, z each), for a camera at
         * the origin looking down -z.
         */
        val FACES = listOf(
            floatArrayOf(0f, 0f, -1f, 1f, 0f, 0f, 0f, 1f, 0f),
            floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f),
            floatArrayOf(0f, 0f, 1f, -1f, 0f, 0f, 0f, 1f, 0f),
            floatArrayOf(-1f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f),
            floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f),
            floatArrayOf(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, -1f),
        )
        val CORNERS = listOf(-1f to 1f, 1f to 1f, 1f to -1f, -1f to -1f)
    }
}
