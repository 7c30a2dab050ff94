package gg.quavitia.graphite.gui

/**
 * The panorama renderer of [cubeMap].
 */
class PanoramaRenderer(val cubeMap: CubeMap)
