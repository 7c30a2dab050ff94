package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.pipeline.RenderSystem

import kotlin.jvm.JvmStatic

import org.joml.Matrix4f

/**
 * Owns the entity-GPU-instancing state.
 *
 * The atlas and renderer are allocated lazily on first use, so no Vulkan resources are created at
 * static-initialization time.
 */
object GraphiteEntityState {
    private var atlas: EntityTextureAtlas? = null
    private var renderer: EntityInstancedRenderer? = null
    private var initialized = false

    /**
     * Nesting depth of scoped non-instanced rendering regions. While non-zero, [isRecording]
     * reports false.
     */
    private var suppressionDepth = 0

    /** True between [beginFrame] and [endFrame]. */
    @Volatile
    private var recording = false

    /** Last uploaded texture, memoized to skip the map lookup for runs of the same texture. */
    private var memoTextureId = 0
    private var memoRegion: TextureRegion? = null

    @JvmStatic
    fun pushSuppression() {
        suppressionDepth++
    }

    @JvmStatic
    fun popSuppression() {
        // Extra pops are ignored, so the depth never goes negative.
        if (suppressionDepth > 0) suppressionDepth--
    }

    /** True while an entity record is being captured (and not inside a suppressed region). */
    @JvmStatic
    fun isRecording(): Boolean = recording && suppressionDepth == 0

    @JvmStatic
    @Synchronized
    fun init() {
        // Idempotent. beginFrame calls this every frame.
        if (initialized) return
        initialized = true
        // The atlas is allocated lazily by the first getOrUploadTexture call; nothing to
        // pre-allocate, but reset the memo either way.
        memoTextureId = 0
        memoRegion = null
    }

    /** Opens a fresh entity record. */
    @JvmStatic
    fun beginFrame() {
        init()
        recording = true
    }

    /** Closes the entity record and flushes it. */
    @JvmStatic
    fun endFrame() {
        recording = false
        // With nothing recorded, the renderer is never created.
        if (EntityModelCollector.recordCount == 0) {
            EntityModelCollector.clear()
            return
        }
        val activeAtlas = atlas
        if (activeAtlas != null) {
            // Created lazily, only once a frame has records and an atlas exists.
            val activeRenderer = renderer ?: EntityInstancedRenderer().also { renderer = it }
            // Passes a copy, so later changes to the projection don't affect this render.
            activeRenderer.render(Matrix4f(RenderSystem.projection()), activeAtlas)
        } else {
            // Without an atlas no texture was uploaded, so the records are dropped.
            EntityModelCollector.clear()
        }
    }

    /** Drops the atlas entry for a freed GL texture so a recycled ID re-uploads fresh data. */
    @JvmStatic
    fun onTextureInvalidated(glTextureId: Int) {
        val a = atlas ?: return
        if (glTextureId <= 0) return
        // The memo must be cleared too. Otherwise a recycled ID would get the released region back
        // from the memo.
        if (glTextureId == memoTextureId) {
            memoTextureId = 0
            memoRegion = null
        }
        // Return the texture's atlas region to the free pool — same-sized replacements reuse it.
        a.release(glTextureId)
    }

    /** Uploads [glTextureId] into the atlas (once) and returns its region, or null if unsupported. */
    @JvmStatic
    fun getOrUploadTexture(glTextureId: Int): TextureRegion? {
        if (glTextureId <= 0) return null
        // IDs of 0 or below are rejected first, so a cleared memo of 0 never matches.
        if (glTextureId == memoTextureId) return memoRegion
        val a = atlas ?: EntityTextureAtlas().also { atlas = it }
        val region = a.getCached(glTextureId) ?: GLTextureBridge.getTexture(glTextureId)?.let {
            a.uploadCached(glTextureId, it)
        }
        // Failures aren't memoized. The next call retries, and the atlas's failed-key set then
        // keeps that retry cheap.
        if (region != null) {
            memoTextureId = glTextureId
            memoRegion = region
        }
        return region
    }

    /** Frees all owned resources. */
    @JvmStatic
    fun destroy() {
        recording = false
        memoTextureId = 0
        memoRegion = null
        renderer?.close()
        renderer = null
        atlas?.close()
        atlas = null
        initialized = false
        EntityCube.destroy()
        EntityModelCollector.destroy()
    }
}
