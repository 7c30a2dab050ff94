package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.pipeline.RenderSystem
import org.joml.Matrix4f
import org.joml.Matrix4fc

object GraphiteEntityState {
    @JvmField @Volatile var suppressRecording = false

    /**
     * True only between beginFrame and endFrame, and never while suppressRecording is set.
     */
    @JvmStatic val isRecording: Boolean get() = recording && !suppressRecording

    @Volatile private var recording = false
    private var renderer: EntityInstancedRenderer? = null
    private var atlas: EntityTextureAtlas? = null

    @Synchronized
    @JvmStatic
    fun init() {
        // Runs once; @Synchronized keeps concurrent callers from uploading the cube or creating a
        // second atlas and renderer.
        if (renderer != null) return
        EntityCube.upload()
        atlas = EntityTextureAtlas()
        renderer = EntityInstancedRenderer()
    }

    @JvmStatic fun beginFrame() {
        init()
        recording = true
    }

    @JvmStatic fun endFrame() {
        val renderer = this.renderer
        // Without a renderer nothing is drawn, so collected models are dropped here rather than
        // carried into the next frame.
        if (renderer == null) {
            recording = false
            EntityModelCollector.clear()
            return
        }
        recording = false
        renderer.render(Matrix4f(RenderSystem.projection() as Matrix4fc), atlas!!)
    }

    @JvmStatic fun getOrUploadTexture(glTextureId: Int): TextureRegion? {
        // Returns null for non-positive ids or before init. Each GL id is uploaded once, then
        // served from the atlas cache.
        if (glTextureId <= 0 || atlas == null) return null
        atlas!!.getCached(glTextureId)?.let { return it }
        val image = GLTextureBridge.getTexture(glTextureId) ?: return null
        return atlas!!.uploadCached(glTextureId, image)
    }

    @JvmStatic fun destroy() {
        recording = false
        if (renderer != null) {
            renderer!!.close()
            atlas!!.close()
            EntityCube.destroy()
            EntityModelCollector.destroy()
        }
    }
}
