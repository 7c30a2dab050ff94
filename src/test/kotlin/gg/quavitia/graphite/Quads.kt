package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import org.lwjgl.opengl.GL11

/**
 * Quads drawn the way the game draws its screens: through GlStateManager and the Tessellator.
 */
object Quads {
    /**
     * Runs [draw] with the game's screen projection over a [width] x [height] viewport (one unit a
     * pixel, y down, depth test off), then puts the matrices and depth test back.
     */
    fun screen(width: Int, height: Int, draw: () -> Unit) {
        val depthTest = RenderState.depthTest
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        C_37925375.m_80062613(0.0, width.toDouble(), height.toDouble(), 0.0, 1000.0, 3000.0)
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        C_37925375.m_36201038(0f, 0f, -2000f)
        C_37925375.m_21251773()
        try {
            draw()
        } finally {
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
            if (depthTest) C_37925375.m_62426402()
        }
    }

    /** The bound texture spread once over the quad from (x0, y0) to (x1, y1). */
    fun textured(x0: Int, y0: Int, x1: Int, y1: Int) {
        C_37925375.m_33736929()
        quad(x0, y0, x1, y1, 0xFFFFFF)
    }

    /** The quad from (x0, y0) to (x1, y1) in one colour, 0xRRGGBB, with its vertices' [alpha]. */
    fun filled(x0: Int, y0: Int, x1: Int, y1: Int, rgb: Int, alpha: Int = 255) {
        C_37925375.m_52015173()
        quad(x0, y0, x1, y1, rgb, alpha)
        C_37925375.m_33736929()
    }

    private fun quad(x0: Int, y0: Int, x1: Int, y1: Int, rgb: Int, alpha: Int = 255) {
        val tessellator = C_96603444.m_23865043()
        val builder = tessellator.m_74061400()
        val (r, g, b) = listOf(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019)
        for ((x, y) in listOf(x0 to y1, x1 to y1, x1 to y0, x0 to y0)) {
            builder.m_07150154(x.toDouble(), y.toDouble(), 0.0)
                .m_37170459(if (x == x0) 0.0 else 1.0, if (y == y0) 0.0 else 1.0)
                .m_78017585(r, g, b, alpha)
                .m_27858740()
        }
        tessellator.m_70070273()
    }
}
