package gg.quavitia.graphite.render.world

/**
 * How a sky draw blends: Alpha mixes by source alpha, Additive adds the source scaled by its
 * alpha.
 */
enum class SkyBlendMode {
    Alpha,
    Additive,
}
