package gg.quavitia.graphite.compatibility.opengl

import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import gg.quavitia.graphite.render.textures.Textures

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap
import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap

import java.nio.ByteBuffer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.lwjgl.system.MemoryUtil

/**
 * Stands in for one GL texture object. The ids the game holds name bridges, and each bridge
 * carries the image that holds the texture's pixels. Binding an id binds its image on the active
 * unit in [Textures].
 */
class GLTextureBridge private constructor() {
    /**
     * Null until storage is allocated for the texture.
     */
    var graphiteImage: GraphiteImage? = null

    /**
     * Reads mip level 0 of layer 0 into [dst], which needs room for width x height texels. Returns
     * false when the texture has no image.
     */
    fun copyBaseLevelPixels(dst: ByteBuffer): Boolean {
        val image = graphiteImage ?: return false
        ImageUtil.downloadTexture(image, MemoryUtil.memAddress(dst))
        return true
    }

    companion object {
        /**
         * The texture unit binds go to, counted from 0.
         */
        @JvmField
        var activeTexture: Int = 0

        private val textures = Int2ReferenceOpenHashMap<GLTextureBridge>()
        /**
         * Units that were never bound read 0, the default texture.
         */
        private val boundTextureIds = Int2IntOpenHashMap()
        /**
         * Ids start at 1 and are never reused; 0 stays the default texture.
         */
        private var nextTextureId = 1

        @JvmStatic
        fun genTextureId(): Int {
            val id = nextTextureId++
            textures.put(id, GLTextureBridge())
            return id
        }

        @JvmStatic
        fun getTexture(id: Int): GLTextureBridge? = textures.get(id)

        @JvmStatic
        fun getBoundTextureId(unit: Int): Int = boundTextureIds.get(unit)

        /**
         * The texture bound on the active unit.
         */
        @JvmStatic
        fun getBoundTexture(): GLTextureBridge = textures.get(getBoundTextureId(activeTexture))

        /**
         * Binds [id] on the active unit. Its image, or nothing for an id without one, is bound on
         * the same unit in [Textures].
         */
        @JvmStatic
        fun bindTexture(id: Int) {
            boundTextureIds.put(activeTexture, id)
            Textures.bindTexture(activeTexture, textures.get(id)?.graphiteImage)
        }
    }
}
