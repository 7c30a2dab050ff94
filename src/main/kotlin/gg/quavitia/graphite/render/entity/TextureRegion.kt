package gg.quavitia.graphite.render.entity

/**
 * A texture's place in the entity atlas: the layer, the texel rectangle inside it, and the size of
 * one (square) layer in texels.
 */
class TextureRegion(
    val layer: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val layerSize: Int,
)
