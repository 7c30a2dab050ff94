package gg.quavitia.graphite.render.entity

/**
 * The batch an instanced model box is recorded into, chosen from the blend state at record time.
 */
enum class EntityRenderLayer {
    OPAQUE,
    TRANSLUCENT,
    GLINT,
}
