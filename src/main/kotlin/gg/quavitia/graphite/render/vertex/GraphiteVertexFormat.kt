package gg.quavitia.graphite.render.vertex

import net.minecraft.unmapped.C_26773790

object GraphiteVertexFormat {
    /**
     * A format with no elements, for draws that bind no vertex buffer (the fullscreen triangle).
     * One instance, since pipelines are memoised by the format's identity.
     */
    val NONE = C_26773790()
}
