package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.render.textures.GraphiteImage
import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil

/**
 * Runtime 2D-array texture atlas for entity textures.
 *
 * Textures are packed into the layers of a single RGBA8 array image using a simple shelf
 * allocator. Entries stay pinned for the atlas lifetime.
 */
class EntityTextureAtlas(
    /** Edge length of each texture slice (square). */
    val layerSize: Int = DEFAULT_LAYER_SIZE,
    /** Maximum array depth. */
    private val maxLayers: Int = DEFAULT_MAX_LAYERS,
) : AutoCloseable {
    /** RGBA8 array image backing the atlas layers. */
    val image: GraphiteImage =
        GraphiteImage.builder(layerSize, layerSize)
            .setName("entity_instancing_atlas")
            // 37 = VK_FORMAT_R8G8B8A8_UNORM
            .setFormat(37)
            .setLayers(maxLayers)
            .setLinearFiltering(false)
            .setClamp(true)
            .createVulkanImage()

    private val cache = Int2ReferenceOpenHashMap<TextureRegion>()
    private val shelves = ArrayList<MutableList<Shelf>>(maxLayers)

    /** Returns the cached region for an already-uploaded entry. */
    fun getCached(key: Int): TextureRegion? = cache[key]

    /**
     * Returns the cached region for [key] if present; otherwise extracts the GL source texture's
     * base-level RGBA8 pixels synchronously and uploads them into a free shelf region. Returns
     * `null` when the source is unavailable, not RGBA8, does not fit a single layer, or its
     * pixels cannot be copied.
     */
    fun uploadCached(key: Int, texture: GLTextureBridge): TextureRegion? {
        cache[key]?.let { return it }
        val source = texture.graphiteImage ?: return null
        // Rejecting sizes outside 1..layerSize ensures a fresh empty layer can always hold the
        // texture, so the fallback error in allocateRegion is not reached for accepted input.
        if (source.width !in 1..layerSize || source.height !in 1..layerSize) return null
        if (source.format != 37) return null
        // Four bytes per RGBA8 texel: a 64x32 source needs 8192 bytes.
        val pixels = MemoryUtil.memAlloc(source.width * source.height * 4)
        return try {
            if (!texture.copyBaseLevelPixels(pixels)) {
                return null
            }
            val region = upload(source.width, source.height, pixels)
            // Only successful uploads are cached, so a failed copy is retried on the next call.
            cache[key] = region
            region
        } finally {
            MemoryUtil.memFree(pixels)
        }
    }

    private fun upload(width: Int, height: Int, pixels: ByteBuffer): TextureRegion {
        val region = allocateRegion(width, height)
        // Uploads immediately into the allocated region of its layer.
        image.uploadSubTextureImmediate(
            slice = region.layer,
            level = 0,
            width = width,
            height = height,
            dstX = region.x,
            dstY = region.y,
            srcX = 0,
            srcY = 0,
            mipLevels = 0,
            pixels = pixels,
        )
        return region
    }

    private fun allocateRegion(width: Int, height: Int): TextureRegion {
        for (layerIndex in shelves.indices) {
            tryAllocateInLayer(layerIndex, width, height)?.let { return it }
        }
        // When every layer is full this throws out of uploadCached; the finally block still frees
        // the pixel buffer.
        check(shelves.size < maxLayers) {
            "Entity texture atlas is full; cannot allocate ${width}x$height."
        }
        shelves.add(mutableListOf())
        return tryAllocateInLayer(shelves.size - 1, width, height)
            ?: error("Failed to allocate ${width}x$height in a fresh atlas layer.")
    }

    private fun tryAllocateInLayer(layerIndex: Int, width: Int, height: Int): TextureRegion? {
        val layerShelves = shelves[layerIndex]
        for (shelf in layerShelves) {
            // First fit: a shelf is reused only if it is at least as tall and has room to the
            // right, so shorter textures leave unused height.
            if (height <= shelf.height && shelf.cursorX + width <= layerSize) {
                val region = TextureRegion(layerIndex, shelf.cursorX, shelf.y, width, height, layerSize)
                shelf.cursorX += width
                return region
            }
        }
        // New shelves stack directly below the last one; a shelf's height is fixed by its first
        // texture.
        val nextY = layerShelves.lastOrNull()?.let { it.y + it.height } ?: 0
        if (nextY + height > layerSize) return null
        // The cursor starts at width because this region occupies x 0 until width.
        layerShelves.add(Shelf(y = nextY, height = height, cursorX = width))
        return TextureRegion(layerIndex, 0, nextY, width, height, layerSize)
    }

    override fun close() {
        image.close()
    }

    private data class Shelf(val y: Int, val height: Int, var cursorX: Int)

    companion object {
        const val DEFAULT_LAYER_SIZE = 1024
        const val DEFAULT_MAX_LAYERS = 16
    }
}
