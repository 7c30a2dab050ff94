package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;

import net.minecraft.unmapped.C_14999373;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_14999373.class)
public class MixinDiffuseLighting {

    @Unique private static final Vector3f LIGHT0_RAW  = new Vector3f(0.2f, 1.0f, -0.7f).normalize();
    @Unique private static final Vector3f LIGHT1_RAW  = new Vector3f(-0.2f, 1.0f, 0.7f).normalize();
    /**
     * Static scratch objects are reused on every call. Their values are copied into the uniforms
     * before the method returns.
     */
    @Unique private static final Matrix4f graphite$LIGHT_TRANSFORM = new Matrix4f();
    @Unique private static final Vector3f graphite$LIGHT0 = new Vector3f();
    @Unique private static final Vector3f graphite$LIGHT1 = new Vector3f();

    /**
     * Transforms the two fixed light directions by the given matrix and writes them into the
     * light-direction uniforms.
     */
    @Unique
    private static void graphite$captureEyeSpaceLights(Matrix4f lightTransform) {
        // transformDirection ignores translation. The result is normalized again because the
        // matrix may scale.
        lightTransform.transformDirection(graphite$LIGHT0.set(LIGHT0_RAW)).normalize();
        lightTransform.transformDirection(graphite$LIGHT1.set(LIGHT1_RAW)).normalize();
        long ptr0 = RenderState.lightDirection0.getPtr();
        // Each uniform holds three floats 4 bytes apart: x at +0, y at +4, z at +8.
        MemoryUtil.memPutFloat(ptr0, graphite$LIGHT0.x); MemoryUtil.memPutFloat(ptr0 + 4, graphite$LIGHT0.y); MemoryUtil.memPutFloat(ptr0 + 8, graphite$LIGHT0.z);
        long ptr1 = RenderState.lightDirection1.getPtr();
        MemoryUtil.memPutFloat(ptr1, graphite$LIGHT1.x); MemoryUtil.memPutFloat(ptr1 + 4, graphite$LIGHT1.y); MemoryUtil.memPutFloat(ptr1 + 8, graphite$LIGHT1.z);
        // Writes through raw pointers are not tracked, so the uniforms are flagged dirty here.
        RenderState.markUniformsDirty();
    }

    /**
     * Enables lighting with the light directions taken through the current modelview.
     */
    @Overwrite
    public static void m_00064778() {
        RenderState.setLightingEnabled(true);
        // set() copies the modelview into the scratch matrix, so the shared modelview is not
        // modified.
        graphite$captureEyeSpaceLights(graphite$LIGHT_TRANSFORM.set(RenderSystem.modelView()));
    }

    /**
     * GUI item lighting: the modelview rotated by -30 degrees about Y and 165 degrees about X.
     */
    @Overwrite
    public static void m_28358909() {
        RenderState.setLightingEnabled(true);
        // Both rotations multiply on the right, so the X rotation acts on the light vectors first
        // and the Y rotation second.
        graphite$captureEyeSpaceLights(graphite$LIGHT_TRANSFORM.set(RenderSystem.modelView())
            .rotateY((float) Math.toRadians(-30.0))
            .rotateX((float) Math.toRadians(165.0)));
    }

    /**
     * Disables lighting by clearing the {@link RenderState} flag.
     */
    @Overwrite
    public static void m_94129982() {
        RenderState.setLightingEnabled(false);
    }

}
