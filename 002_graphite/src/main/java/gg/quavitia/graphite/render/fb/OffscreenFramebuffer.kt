package gg.quavitia.graphite.render.fb

import gg.quavitia.graphite.render.textures.GraphiteImage

class OffscreenFramebuffer(
    @get:JvmName("getColorAttachment") val colorAttachment: GraphiteImage,
    @get:JvmName("getDepthAttachment") val depthAttachment: GraphiteImage?,
) {
    val width: Int get() = colorAttachment.width
    val height: Int get() = colorAttachment.height

    /**
     * With false, both attachments stay allocated for whoever else holds them.
     */
    fun cleanUp(freeAttachments: Boolean) {
        if (freeAttachments) {
            colorAttachment.free()
            depthAttachment?.free()
        }
    }
}
