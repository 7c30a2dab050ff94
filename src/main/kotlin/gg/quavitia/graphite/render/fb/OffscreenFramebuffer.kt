package gg.quavitia.graphite.render.fb

import gg.quavitia.graphite.render.textures.GraphiteImage

class OffscreenFramebuffer(
    val colorAttachment: GraphiteImage,
    val depthAttachment: GraphiteImage?,
) {

    val width: Int
        get() = colorAttachment.width

    val height: Int
        get() = colorAttachment.height

    /**
     * Attachments are freed only when asked; otherwise the caller keeps ownership of both images.
     * With false, both attachments stay allocated for whoever else holds them.
     */
    fun cleanUp(freeAttachments: Boolean) {
        if (freeAttachments) {
            colorAttachment.free()
            depthAttachment?.free()
        }
    }

}
