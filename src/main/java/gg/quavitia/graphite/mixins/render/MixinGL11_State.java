package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * There is no GL context: the fixed-function state the game sets on LWJGL's GL11 goes to the
 * renderer's mirror of it. The renderer reads the cull, colour logic op and polygon offset switches,
 * the offset, and the fog's start, end, density and colour; the rest is dropped (its pipelines cull
 * back faces and use the game's one logic op, and its shaders draw linear fog). Scales and matrices
 * multiplied in go to the current matrix of RenderSystem's stacks, and reading a matrix back reads
 * them. Remap is off because GL11 is not a game class.
 */
@Mixin(value = GL11.class, remap = false)
public abstract class MixinGL11_State {

    @Overwrite
    public static void glEnable(int cap) {
        switch (cap) {
            case GL11.GL_CULL_FACE -> RenderState.INSTANCE.enableCull();
            case GL11.GL_COLOR_LOGIC_OP -> RenderState.INSTANCE.enableColorLogicOp();
            case GL11.GL_POLYGON_OFFSET_FILL -> RenderState.INSTANCE.enablePolygonOffset();
        }
    }

    @Overwrite
    public static void glDisable(int cap) {
        switch (cap) {
            case GL11.GL_CULL_FACE -> RenderState.INSTANCE.disableCull();
            case GL11.GL_COLOR_LOGIC_OP -> RenderState.INSTANCE.disableColorLogicOp();
            case GL11.GL_POLYGON_OFFSET_FILL -> RenderState.INSTANCE.disablePolygonOffset();
        }
    }

    @Overwrite
    public static void glCullFace(int mode) {
    }

    @Overwrite
    public static void glLogicOp(int opcode) {
    }

    @Overwrite
    public static void glPolygonOffset(float factor, float units) {
        RenderState.INSTANCE.polygonOffset(factor, units);
    }

    @Overwrite
    public static void glFogi(int pname, int param) {
    }

    @Overwrite
    public static void glFogf(int pname, float param) {
        switch (pname) {
            case GL11.GL_FOG_START -> RenderSystem.INSTANCE.setFogStart(param);
            case GL11.GL_FOG_END -> RenderSystem.INSTANCE.setFogEnd(param);
            case GL11.GL_FOG_DENSITY -> RenderSystem.INSTANCE.setFogDensity(param);
        }
    }

    @Overwrite
    public static void glFogfv(int pname, FloatBuffer params) {
        if (pname == GL11.GL_FOG_COLOR) {
            int at = params.position();
            RenderState.INSTANCE.setFogColor(params.get(at), params.get(at + 1), params.get(at + 2), params.get(at + 3));
        }
    }

    @Overwrite
    public static void glScalef(float x, float y, float z) {
        RenderSystem.INSTANCE.scale(x, y, z);
    }

    @Overwrite
    public static void glScaled(double x, double y, double z) {
        RenderSystem.INSTANCE.scale(x, y, z);
    }

    @Overwrite
    public static void glMultMatrixf(FloatBuffer m) {
        RenderSystem.INSTANCE.multiply(m);
    }

    /**
     * Only the three matrices are read back; any other name leaves the buffer as it is.
     */
    @Overwrite
    public static void glGetFloatv(int pname, FloatBuffer params) {
        switch (pname) {
            case GL11.GL_MODELVIEW_MATRIX -> RenderSystem.INSTANCE.writeModelView(params);
            case GL11.GL_PROJECTION_MATRIX -> RenderSystem.INSTANCE.writeProjection(params);
            case GL11.GL_TEXTURE_MATRIX -> RenderSystem.INSTANCE.writeTexture(params);
        }
    }
}
