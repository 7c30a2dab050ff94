package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.render.textures.GraphiteImage

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap

import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.command.copyImage
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.transfer.ImageCopy
import net.prismclient.vulkan.api.types.transfer.ImageSubresourceLayers

import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runtime 2D-array texture atlas for entity textures.
 *
 * Caches entity textures into `TEXTURE_2D_ARRAY` atlas layers using a shelf packer.
 *
 * Flushes only the upload region with [GraphiteImage.uploadSubTextureImmediate].
 */
class EntityTextureAtlas(
    /** Edge length of each texture slice (square). */
    val layerSize: Int = DEFAULT_LAYER_SIZE,
    /** Maximum array depth. */
    private val maxLayers: Int = DEFAULT_MAX_LAYERS,
) : AutoCloseable {
    /**
     * Starts with at most two layers and doubles on demand up to maxLayers, so an atlas that stays
     * small never allocates all layers.
     */
    private var backingImage = createImage(minOf(INITIAL_LAYERS, maxLayers))
    private val cache = Int2ReferenceOpenHashMap<TextureRegion>()
    private val failedKeys = IntOpenHashSet()
    /**
     * Index is the atlas layer. Its size counts the layers already packed, which can be fewer than
     * backingImage.layers after a grow.
     */
    private val shelves = ArrayList<MutableList<Shelf>>(maxLayers)

    /** Released regions keyed by their exact dimensions, reusable without reallocating a shelf. */
    private val freeRegions = Long2ReferenceOpenHashMap<ArrayDeque<TextureRegion>>()

    val image: GraphiteImage
        get() = backingImage

    /** Returns the cached region for an already-uploaded entry. */
    /** Only returns resources cached by [uploadCached]; it never allocates or uploads. */
    fun getCached(key: Int): TextureRegion? = cache[key]

    /** Releases the region cached under [key], returning its area to the free pool. */
    fun release(key: Int) {
        // Dropped even when nothing is cached, so the key gets another upload attempt.
        failedKeys.remove(key)
        val region = cache.remove(key) ?: return
        // A released region goes back only to this exact-size pool. Its shelf space is never
        // reclaimed, so only a same-sized texture can reuse it.
        freeRegions.getOrPut(sizeKey(region.width, region.height)) { ArrayDeque() }.addLast(region)
        // An eviction frees room for resources that previously found the atlas full.
        failedKeys.clear()
    }

    /**
     * Returns the cached region for [key] if present; otherwise extracts the GL source texture's
     * base-level RGBA8 pixels synchronously and uploads them into a free shelf region. Returns
     * `null` when the source is unavailable, not RGBA8, does not fit a single layer, or its
     * pixels cannot be copied.
     */
    fun uploadCached(
        key: Int,
        texture: GLTextureBridge,
    ): TextureRegion? {
        // A cache hit comes first, then the failed-key check, so a full atlas doesn't recopy
        // pixels on every call.
        cache[key]?.let { return it }
        if (key in failedKeys) return null
        val source = texture.graphiteImage ?: return null
        // Textures larger than one layer can never be packed. Rejecting them here also keeps the
        // 4-byte-per-pixel buffer at 1 MiB or less.
        if (source.width !in 1..MAX_REGION_SIZE || source.height !in 1..MAX_REGION_SIZE) return null
        if (source.width > layerSize || source.height > layerSize) return null
        // Pixels are copied as raw bytes into an RGBA8 image, so any other format would be
        // misread.
        if (source.format != VK_FORMAT_R8G8B8A8_UNORM) return null

        // Four bytes per RGBA8 texel, for example 64x32 gives 8192 bytes.
        val pixels = MemoryUtil.memAlloc(source.width * source.height * 4)
        try {
            if (!texture.copyBaseLevelPixels(pixels)) return null
            val region = upload(source.width, source.height, pixels)
            // A null here means no space is left. The key stays failed until some release clears
            // the set.
            if (region == null) {
                failedKeys.add(key)
                LOG.warn(
                    "Entity texture atlas is full; {}x{} (texture {}) renders non-instanced.",
                    source.width,
                    source.height,
                    key,
                )
                return null
            }
            // Only successful uploads are cached, so a failed copy is retried on the next call.
            cache[key] = region
            return region
        } finally {
            // Freed on every path, including the early returns inside the try.
            MemoryUtil.memFree(pixels)
        }
    }

    private fun upload(
        width: Int,
        height: Int,
        pixels: java.nio.ByteBuffer,
    ): TextureRegion? {
        val region = allocateRegion(width, height) ?: return null
        // Uploads immediately into the allocated region of its layer.
        image.uploadSubTextureImmediate(region.layer, 0, width, height, region.x, region.y, 0, 0, 0, pixels)
        return region
    }

    private fun allocateRegion(
        width: Int,
        height: Int,
    ): TextureRegion? {
        // Exact-size reuse is tried before any shelf packing. The most recently released region is
        // taken first.
        freeRegions[sizeKey(width, height)]?.removeLastOrNull()?.let { return it }
        for (layerIndex in shelves.indices) {
            tryAllocateInLayer(layerIndex, width, height)?.let { return it }
        }
        if (shelves.size >= maxLayers) return null
        // The backing image is grown only when every existing image layer already has shelves.
        if (shelves.size >= backingImage.layers && !growIfNeeded()) return null

        val layerIndex = shelves.size
        shelves.add(ArrayList())
        // An empty layer always fits a region no larger than layerSize, which uploadCached
        // guarantees.
        return tryAllocateInLayer(layerIndex, width, height)
    }

    private fun tryAllocateInLayer(
        layerIndex: Int,
        width: Int,
        height: Int,
    ): TextureRegion? {
        val layerShelves = shelves[layerIndex]
        for (shelf in layerShelves) {
            // First fit. A shelf's height is fixed by its first region, so shorter regions leave
            // unused rows beneath them.
            if (height > shelf.height || shelf.cursorX + width > layerSize) continue
            val region = TextureRegion(layerIndex, shelf.cursorX, shelf.y, width, height, layerSize)
            shelf.cursorX += width
            return region
        }

        // Shelves stack top-down and are never removed. The next one starts below the last.
        val nextY = if (layerShelves.isEmpty()) 0 else layerShelves.last().y + layerShelves.last().height
        if (nextY + height > layerSize) return null
        // The cursor starts after the region being returned, which occupies x 0 until width.
        layerShelves.add(Shelf(nextY, height, width))
        return TextureRegion(layerIndex, 0, nextY, width, height, layerSize)
    }

    override fun close() {
        backingImage.close()
    }

    /** Layers are independent shelf packers, so existing shelf coordinates remain valid. */
    private fun growIfNeeded(): Boolean {
        val source = backingImage
        if (source.layers >= maxLayers) return false

        // Capacity doubles up to maxLayers, for example 2, 4, 8, 16 with the defaults.
        val replacement = createImage((source.layers * 2).coerceAtMost(maxLayers))
        val frameRecording = FrameManager.isRecording()
        val recorder = GraphiteImage.activeRecorder()
        // Both images must be in transfer layouts before the copy is recorded.
        source.transitionTo(
            recorder,
            ImageLayout.TransferSourceOptimal,
            PipelineStageMask.transfer,
            AccessMask.transferRead,
        )
        replacement.transitionTo(
            recorder,
            ImageLayout.TransferDestinationOptimal,
            PipelineStageMask.transfer,
            AccessMask.transferWrite,
        )
        copyImage(
            recorder,
            source.apiImage(),
            ImageLayout.TransferSourceOptimal,
            replacement.apiImage(),
            ImageLayout.TransferDestinationOptimal,
            listOf(
                ImageCopy(
                    source = ImageSubresourceLayers(aspectMask = ImageAspect.color, layerCount = source.layers),
                    destination = ImageSubresourceLayers(aspectMask = ImageAspect.color, layerCount = source.layers),
                    extent = Extent3D(layerSize, layerSize, 1),
                ),
            ),
        )
        // Puts the new image in a layout for sampling before it replaces the old one.
        replacement.readOnlyLayout()
        backingImage = replacement
        // The recorded copy still reads source. Inside a frame, release waits for that frame;
        // otherwise the commands are submitted and awaited before closing.
        if (frameRecording) {
            FrameManager.deferResourceRelease(source)
        } else {
            ImmediateCommandBuffers.submitCommandsAndWait()
            source.close()
        }
        return true
    }

    private fun createImage(layers: Int): GraphiteImage = GraphiteImage.builder(layerSize, layerSize)
        .setName("entity_instancing_atlas")
        .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
        .setLayers(layers)
        .setLinearFiltering(false)
        .setClamp(true)
        .createVulkanImage()

    /**
     * cursorX is the first free x on this shelf.
     */
    private data class Shelf(
        val y: Int,
        val height: Int,
        var cursorX: Int,
    )

    companion object {
        const val DEFAULT_LAYER_SIZE: Int = 1024
        const val DEFAULT_MAX_LAYERS: Int = 16
        private const val INITIAL_LAYERS = 2
        const val MAX_REGION_SIZE: Int = 512
        private val LOG: Logger = LoggerFactory.getLogger(EntityTextureAtlas::class.java)

        // Width goes in the high 32 bits and height in the low. For example 64x32 gives
        // 0x0000004000000020. Both are positive, so nothing is sign-extended.
        private fun sizeKey(
            width: Int,
            height: Int,
        ): Long = (width.toLong() shl 32) or height.toLong()
    }
}
