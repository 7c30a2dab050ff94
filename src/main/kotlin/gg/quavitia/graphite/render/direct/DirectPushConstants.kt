/*
 * Packs the current render state into one fixed 256-byte block, laid out in the order of the
 * writes below. Each call clears, refills and flips the same shared buffer, so a later call
 * overwrites what an earlier caller received.
 */
package gg.quavitia.graphite.render.direct

import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem

import java.nio.ByteBuffer

import org.lwjgl.system.MemoryUtil

object DirectPushConstants {
    const val COMMON_BYTES = 256
    /**
     * Allocated once and zeroed; commonState reuses it on every call.
     */
    private val common: ByteBuffer = MemoryUtil.memCalloc(COMMON_BYTES)

    fun commonState(): ByteBuffer {
        common.clear()
        // Byte offsets: matrix 0–63, colors 64–95, model offset plus alpha cutout 96–111.
        copy(RenderState.MVP.buffer, 64)
        copy(RenderState.shaderColor.buffer, 16)
        copy(RenderState.shaderFogColor.buffer, 16)
        common.putFloat(RenderState.modelOffset.getFloat(0))
        common.putFloat(RenderState.modelOffset.getFloat(4))
        common.putFloat(RenderState.modelOffset.getFloat(8))
        common.putFloat(RenderState.alphaCutout)
        // While fog is disabled, start, end and density stay zero.
        var fogStart = 0.0f
        var fogEnd = 0.0f
        var fogDensity = 0.0f
        if (RenderSystem.isFogEnabled) {
            fogStart = RenderSystem.getFogStart()
            fogEnd = RenderSystem.getFogEnd()
            fogDensity = RenderSystem.getFogDensity()
        }
        // Bit 1 is lighting and bit 2 is lightmap; both on gives 3, stored as raw int bits in a
        // float slot, not as 3.0f.
        val flags = (if (RenderState.lightingEnabled) 1 else 0) or (if (RenderState.lightmapEnabled) 2 else 0)
        common.putFloat(fogStart)
        common.putFloat(fogEnd)
        common.putFloat(Float.fromBits(flags))
        common.putFloat(fogDensity)
        common.putFloat(RenderState.lightmapCoords.buffer.getFloat(0))
        common.putFloat(RenderState.lightmapCoords.buffer.getFloat(4))
        val screenSize = RenderState.screenSize.buffer
        common.putFloat(screenSize.getFloat(0))
        common.putFloat(screenSize.getFloat(4))
        common.putFloat(RenderState.lightDirection0.buffer.getFloat(0))
        common.putFloat(RenderState.lightDirection0.buffer.getFloat(4))
        common.putFloat(RenderState.lightDirection0.buffer.getFloat(8))
        // Zero pads each light direction to 16 bytes, so texture matrix lands at 176 and overlay
        // ends at exactly 256.
        common.putFloat(0.0f)
        common.putFloat(RenderState.lightDirection1.buffer.getFloat(0))
        common.putFloat(RenderState.lightDirection1.buffer.getFloat(4))
        common.putFloat(RenderState.lightDirection1.buffer.getFloat(8))
        common.putFloat(0.0f)
        copy(RenderState.textureMatrix.buffer, 64)
        copy(RenderState.overlayColor.buffer, 16)
        common.flip()
        return common
    }

    private fun copy(source: ByteBuffer, byteCount: Int) {
        common.put(GpuBuffer.view(source, byteCount))
    }
}
