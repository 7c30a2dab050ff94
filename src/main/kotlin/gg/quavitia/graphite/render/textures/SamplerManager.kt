package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteVK

import java.util.concurrent.ConcurrentHashMap

import net.prismclient.vulkan.api.descriptor.Filter
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.descriptor.SamplerAddressMode
import net.prismclient.vulkan.api.descriptor.SamplerConfig
import net.prismclient.vulkan.api.descriptor.SamplerMipmapMode
import net.prismclient.vulkan.api.interop.RawHandles

/**
 * Provides cached samplers keyed by filtering/address modes and maximum LOD.
 */
object SamplerManager {
    const val CLAMP_BIT: Byte = 0x1
    const val LINEAR_FILTERING_BIT: Byte = 0x2
    const val USE_MIPMAPS_BIT: Byte = 0x4
    const val MIPMAP_LINEAR_FILTERING_BIT: Byte = 0x8

    private val cache = ConcurrentHashMap<Int, Sampler>()

    /**
     * Returns a sampler for texture sampling with the given feature set.
     *
     * @param maxLod Maximum LOD for mipmapping. Use the number of mips allocated for the texture.
     * @param flags a combination of the `*_BIT` flags:
     *   - bit 0: clamp instead of wrap
     *   - bit 1: linear filtering
     *   - bit 2: mipmapped textures
     *   - bit 3: linear mipmap filtering
     */
    fun getTextureSampler(maxLod: Int, flags: Byte): Sampler {
        // maxLod goes into bits 8-23 and flags into bits 0-7. For example, maxLod 4 with flags 0x6
        // gives (4 shl 8) or 6 = 0x406. A negative maxLod is clamped to 0 first.
        val key = (maxLod.coerceAtLeast(0) and 0xFFFF shl 8) or (flags.toInt() and 0xFF)
        // computeIfAbsent creates at most one sampler per key, even under concurrent calls.
        return cache.computeIfAbsent(key) { _ ->
            val linearFiltering = flags.has(LINEAR_FILTERING_BIT)
            val clamping = flags.has(CLAMP_BIT)
            val mipmaps = flags.has(USE_MIPMAPS_BIT)
            val linearMipmaps = flags.has(MIPMAP_LINEAR_FILTERING_BIT)

            // Without USE_MIPMAPS_BIT the sampler's maxLod is 0, so only the base level is sampled
            // whatever maxLod was passed.
            GraphiteVK.device.createSampler(
                SamplerConfig(
                    if (linearFiltering) Filter.Linear else Filter.Nearest,
                    if (linearFiltering) Filter.Linear else Filter.Nearest,
                    if (linearMipmaps) SamplerMipmapMode.Linear else SamplerMipmapMode.Nearest,
                    if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                    if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                    if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                    maxLod = if (mipmaps) maxLod.coerceAtLeast(0).toFloat() else 0f
                )
            )
        }
    }

    /**
     * Returns the raw Vulkan sampler handle for texture sampling with the given
     * feature set. See [getTextureSampler] for parameter semantics.
     */
    fun getTextureSamplerHandle(maxLod: Int, flags: Byte): Long =
        RawHandles.sampler(getTextureSampler(maxLod, flags))

    /**
     * True when any bit of flag is set in this byte.
     */
    private fun Byte.has(flag: Byte): Boolean = (this.toInt() and flag.toInt()) != 0
}
