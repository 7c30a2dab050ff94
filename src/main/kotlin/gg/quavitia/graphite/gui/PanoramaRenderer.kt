package gg.quavitia.graphite.gui

/**
 * The panorama renderer of [cubeMap]: draws it as the background, turning slowly about the
 * vertical axis as time goes on.
 */
class PanoramaRenderer(val cubeMap: CubeMap) {
    private val startNanos = System.nanoTime()

    fun render() {
        val seconds = (System.nanoTime() - startNanos) / 1_000_000_000f
        cubeMap.render(PITCH_DEGREES, seconds * SPIN_DEGREES_PER_SECOND % 360f, 1f)
    }

    private companion object {
        const val PITCH_DEGREES = 10f
        const val SPIN_DEGREES_PER_SECOND = 2f
    }
}
