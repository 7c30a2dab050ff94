package gg.quavitia.graphite.render.world

import gg.quavitia.graphite.render.textures.GraphiteImage

/**
 * The world's light map image. There is an instance only once one has been set.
 */
class Lightmap(val lightmapImage: GraphiteImage) {
    companion object {
        lateinit var instance: Lightmap

        fun isAvailable(): Boolean = this::instance.isInitialized
    }
}
