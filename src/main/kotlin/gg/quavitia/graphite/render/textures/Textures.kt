package gg.quavitia.graphite.render.textures

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap

import kotlin.jvm.JvmStatic

/**
 * The image bound on each texture unit, as draws sample it. A unit with nothing bound reads null.
 */
object Textures {
    private val boundTextures = Int2ReferenceOpenHashMap<GraphiteImage>()

    /**
     * A 1x1 opaque white image, created on first use, for bindings that have no texture.
     */
    val whiteTexture: GraphiteImage by lazy { GraphiteImage.createWhiteTexture() }

    fun getBoundTexture(unit: Int): GraphiteImage? = boundTextures.get(unit)

    /**
     * Binding null leaves the unit empty.
     */
    @JvmStatic
    fun bindTexture(unit: Int, image: GraphiteImage?) {
        if (image == null) {
            boundTextures.remove(unit)
        } else {
            boundTextures.put(unit, image)
        }
    }
}
