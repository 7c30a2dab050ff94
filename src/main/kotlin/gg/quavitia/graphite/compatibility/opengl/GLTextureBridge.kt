package gg.quavitia.graphite.compatibility.opengl

import gg.quavitia.graphite.async.TransferManager
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.entity.GraphiteEntityState
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import gg.quavitia.graphite.render.textures.Textures

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap
import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap

import java.nio.ByteBuffer
import java.nio.IntBuffer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT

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
     * Sampler state from the GL tex parameters, kept here so an image created later gets it too.
     */
    private var linearFiltering = false
    private var mipmapFiltering = false
    private var clamp = false

    /**
     * Filters and wrap modes choose the image's sampler; other parameters are left to the image.
     */
    fun texParameter(pname: Int, param: Int) {
        when (pname) {
            GL11.GL_TEXTURE_MIN_FILTER -> {
                linearFiltering = param == GL11.GL_LINEAR || param == GL11.GL_LINEAR_MIPMAP_NEAREST ||
                    param == GL11.GL_LINEAR_MIPMAP_LINEAR
                mipmapFiltering = param != GL11.GL_LINEAR && param != GL11.GL_NEAREST
            }
            GL11.GL_TEXTURE_MAG_FILTER -> linearFiltering = param == GL11.GL_LINEAR
            GL11.GL_TEXTURE_WRAP_S, GL11.GL_TEXTURE_WRAP_T -> clamp = param != GL11.GL_REPEAT
            else -> return
        }
        graphiteImage?.updateTextureSampler(linearFiltering, clamp, mipmapFiltering)
    }

    /**
     * Storage for level 0 at [width] x [height], which a framebuffer can also render into. The
     * previous image is released once the frames using it are done.
     */
    fun texImage2D(width: Int, height: Int) {
        graphiteImage?.let(FrameManager::deferResourceRelease)
        val image = GraphiteImage.Builder(width, height)
            .addUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
            .setLinearFiltering(linearFiltering)
            .setClamp(clamp)
            .createVulkanImage()
        graphiteImage = image
        Textures.bindTexture(activeTexture, image)
    }

    /**
     * The game's texels are ints holding ARGB (GL_BGRA with GL_UNSIGNED_INT_8_8_8_8_REV); the
     * image holds RGBA bytes. The transfer worker uploads them.
     */
    fun texSubImage2D(level: Int, x: Int, y: Int, width: Int, height: Int, pixels: IntBuffer) {
        val image = graphiteImage ?: return
        val rgba = MemoryUtil.memAlloc(width * height * 4)
        for (i in 0 until width * height) {
            val argb = pixels.get(pixels.position() + i)
            rgba.putInt(i * 4, argb and 0xFF00FF00.toInt() or (argb shr 16 and 0xFF) or (argb and 0xFF shl 16))
        }
        image.uploadSubTextureAsync(level, width, height, x, y, 0, 0, 0, rgba)
        MemoryUtil.memFree(rgba)
    }

    /**
     * Reads mip level 0 of layer 0 into [dst], which needs room for width x height texels. Returns
     * false when the texture has no image.
     */
    fun copyBaseLevelPixels(dst: ByteBuffer): Boolean {
        val image = graphiteImage ?: return false
        // Uploads run on the transfer worker; they must have landed before the image is read.
        TransferManager.drainAndWait()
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

        /**
         * The id no longer resolves, its image is released once the frames using it are done, and
         * the units it was bound on fall back to the default texture.
         */
        @JvmStatic
        fun deleteTexture(id: Int) {
            textures.remove(id)?.graphiteImage?.let(FrameManager::deferResourceRelease)
            GraphiteEntityState.onTextureInvalidated(id)
            for (unit in boundTextureIds.keys.toIntArray()) {
                if (boundTextureIds.get(unit) == id) {
                    boundTextureIds.put(unit, 0)
                    Textures.bindTexture(unit, null)
                }
            }
        }
    }
}
