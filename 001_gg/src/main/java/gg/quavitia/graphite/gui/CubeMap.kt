package gg.quavitia.graphite.gui

import net.minecraft.unmapped.C_22168528

/**
 * A panorama cube map, named by the base id of its six face textures.
 */
class CubeMap(val base: C_22168528)
