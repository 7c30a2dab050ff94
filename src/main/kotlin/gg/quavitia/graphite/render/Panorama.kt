/*
 * Holds one shared panorama cube map, built from the textures/gui/title/bg/panorama path, and one
 * PanoramaRenderer that draws it.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.gui.CubeMap
import gg.quavitia.graphite.gui.PanoramaRenderer

import kotlin.jvm.JvmField

import net.minecraft.unmapped.C_22168528

/**
 * Shared panorama cube map and its renderer.
 */
object Panorama {
    @JvmField
    val CUBE_MAP = CubeMap(C_22168528("textures/gui/title/bg/panorama"))

    @JvmField
    val PANORAMA = PanoramaRenderer(CUBE_MAP)
}
