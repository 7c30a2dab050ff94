package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.ModelBoxUvAccess;
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.pipeline.PipelineState;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.entity.EntityModelCollector;
import gg.quavitia.graphite.render.entity.EntityRenderLayer;
import gg.quavitia.graphite.render.entity.GraphiteEntityState;
import gg.quavitia.graphite.render.entity.TextureRegion;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.unmapped.C_02041937;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_67186370;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_94760802;
import net.minecraft.unmapped.C_96603444;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records model parts through the Graphite entity path while entity recording is active:
 * each cuboid becomes a scaled unit-cube draw with its own UV data. Outside recording the
 * display-list calls are replaced by drawing the boxes into the shared buffer builder.
 *
 * <p>While entity recording is active, every cuboid of a model part is captured
 * into the {@link EntityModelCollector} (as model transform + UV/texture data)
 * instead of being drawn. The part's own matrix push/pop stays intact, so child
 * boxes and child parts accumulate parent transforms as before - only the
 * resulting matrix is snapshotted.
 *
 * <p>Outside recording, or when the bound texture has no region, the original
 * path runs, with its display list call replaced by direct buffer emission.
 */
@SuppressWarnings("UnresolvedMixinReference")
@Mixin(C_94760802.class)
public class MixinModelPart {

    @Shadow public float f_45650245;
    @Shadow public float f_31509258;
    @Shadow public float f_92520601;

    @Shadow public float f_15806199;
    @Shadow public float f_79014262;
    @Shadow public float f_52640217;

    @Shadow public float f_79022849;
    @Shadow public float f_84162593;
    @Shadow public float f_99846060;

    @Shadow public boolean f_98170859;
    @Shadow public boolean f_44206281;

    @Shadow private int f_89354052;
    @Shadow private boolean f_31795364;

    @Shadow public List<C_67186370> f_14203554;
    @Shadow public List<C_94760802> f_81293605;

    /**
     * Equal to 180/π. It converts the part's radian angles to the degrees the rotate call takes.
     */
    @Unique private static final float graphite$RAD_TO_DEG = 57.295776f;
    /**
     * Per-thread scratch matrices avoid an allocation per cuboid. A matrix's contents are only
     * valid until the next call on the same thread.
     */
    @Unique private static final ThreadLocal<Matrix4f> graphite$MODEL_VIEW_SCRATCH = ThreadLocal.withInitial(Matrix4f::new);
    @Unique private static final ThreadLocal<Matrix4f> graphite$MODEL_SCRATCH = ThreadLocal.withInitial(Matrix4f::new);
    @Unique private static final ThreadLocal<Matrix4f> graphite$TEXTURE_SCRATCH = ThreadLocal.withInitial(Matrix4f::new);

    /**
     * Skips building the display list: only reserves a list id and marks the part compiled.
     * Stores the result of m_20884853(1) and sets f_31795364 without building any geometry. The
     * redirects below emit each box directly on every render instead.
     */
    @Overwrite
    private void m_29024027(float scale) {
        // Only one list id is reserved and the part is flagged compiled; no geometry goes into the
        // list.
        this.f_89354052 = C_02041937.m_20884853(1);
        this.f_31795364 = true;
    }

    /**
     * Records this part's cuboids as Graphite entity draws, then renders the children under
     * the same transform. The part is translated, moved to its pivot and rotated before the
     * cuboids are recorded, and the transform is undone afterwards.
     * While recording with a texture region, this applies the part's offsets, records its boxes,
     * recurses into children, undoes the offsets in reverse order, and then cancels so the
     * original body never runs. Otherwise the original body runs as usual.
     */
    @Inject(method = "m_71968273", at = @At("HEAD"), cancellable = true)
    private void graphite$recordRender(float scale, CallbackInfo ci) {
        // Outside entity recording the original method runs, with the display-list call redirected
        // below.
        if (!GraphiteEntityState.isRecording()) return;
        // In this state nothing is drawn, including children.
        // Cancelling here also skips every child of this part.
        if (f_98170859 || !f_44206281) { ci.cancel(); return; }

        TextureRegion region = graphite$textureRegion();
        // Without a texture region the original method runs instead.
        if (region == null) return;

        // This offset is not multiplied by scale, unlike the pivot. It is undone last, by exact
        // negation.
        // The negated call at the end undoes this offset, so every later step must leave the stack
        // balanced.
        C_37925375.m_36201038(f_45650245, f_31509258, f_92520601);
        // When all angles are zero no matrix push is needed. A pivot-only move is undone by the
        // inverse translation instead.
        // A non-zero rotation takes priority: its offset is pushed and later popped. With only a
        // translation, the offset is undone by applying it negated, and no push is spent.
        boolean rotated = f_15806199 != 0.0f || f_79014262 != 0.0f || f_52640217 != 0.0f;
        boolean pivoted = f_79022849 != 0.0f || f_84162593 != 0.0f || f_99846060 != 0.0f;
        if (rotated) {
            C_37925375.m_55305366();
            // Only this offset group is multiplied by scale; the f_45650245 group above is applied
            // unscaled.
            C_37925375.m_36201038(f_79022849 * scale, f_84162593 * scale, f_99846060 * scale);
            graphite$applyRotation();
        } else if (pivoted) {
            C_37925375.m_36201038(
                f_79022849 * scale,
                f_84162593 * scale,
                f_99846060 * scale
            );
        }

        // Boxes are recorded under this part's full transform before the children add their own.
        graphite$recordCuboids(scale, region);

        // Each child records itself through the same method under this part's transform.
        if (f_81293605 != null) {
            for (int i = 0, s = f_81293605.size(); i < s; i++) {
                // Children re-enter the same hook, so they record under this part's accumulated
                // matrix.
                f_81293605.get(i).m_71968273(scale);
            }
        }

        // The undo mirrors the setup: a pop for the rotated case, otherwise the negated pivot
        // translation.
        // Undo in reverse order of application; a mismatch here would shift every part drawn
        // afterwards.
        if (rotated) {
            C_37925375.m_23590488();
        } else if (pivoted) {
            C_37925375.m_36201038(-f_79022849 * scale, -f_84162593 * scale, -f_99846060 * scale);
        }
        C_37925375.m_36201038(-f_45650245, -f_31509258, -f_92520601);

        ci.cancel();
    }

    /**
     * Variant that always pushes the matrix, moves to the pivot and rotates before recording
     * the cuboids and rendering the children.
     * Same capture for m_33949595, but it always pushes, even with all angles at zero. It never
     * applies the f_45650245 group offset and pops once at the end.
     */
    @Inject(method = "m_33949595", at = @At("HEAD"), cancellable = true)
    private void graphite$recordRotateAndRender(float scale, CallbackInfo ci) {
        if (!GraphiteEntityState.isRecording()) return;
        if (f_98170859 || !f_44206281) { ci.cancel(); return; }

        TextureRegion region = graphite$textureRegion();
        if (region == null) return;

        // The push is unconditional, so the single pop below restores everything. The offset
        // translation is not applied in this variant.
        C_37925375.m_55305366();
        C_37925375.m_36201038(
            f_79022849 * scale,
            f_84162593 * scale,
            f_99846060 * scale
        );
        graphite$applyRotation();

        graphite$recordCuboids(scale, region);

        if (f_81293605 != null) {
            for (int i = 0, s = f_81293605.size(); i < s; i++) {
                // Children go through m_71968273, not this method.
                f_81293605.get(i).m_71968273(scale);
            }
        }

        C_37925375.m_23590488();

        ci.cancel();
    }

    // Display-list calls are replaced by drawing each box into the shared buffer builder.

    /**
     * Replaces the display list call with emitting every box of the part
     * directly into the tessellator's buffer builder.
     */
    @Redirect(method = "m_71968273", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V"))
    void impl$render(int list, float scale) {
        // The list id is ignored. Every box is drawn into the shared builder at the given scale.
        // Scale is the enclosing method's own argument, and every box is
        // written into the shared buffer builder on each call.
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();
        for (int i = 0, s = f_14203554.size(); i < s; i++) {
            C_67186370 cuboid = f_14203554.get(i);
            cuboid.m_03447835(bufferBuilder, scale);
        }
    }

    @Redirect(method = "m_33949595", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V"))
    void impl$renderForceTransform(int list, float scale) {
        // Same replacement as the redirect above, for m_33949595.
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();
        for (int i = 0, s = f_14203554.size(); i < s; i++) {
            C_67186370 cuboid = f_14203554.get(i);
            cuboid.m_03447835(bufferBuilder, scale);
        }
    }

    @Unique
    private void graphite$applyRotation() {
        // The calls run Z, Y, X. Each multiplies onto the stack, so vertices are rotated about X
        // first, then Y, then Z. Zero angles are skipped.
        if (f_52640217 != 0.0f) C_37925375.m_51248307(f_52640217 * graphite$RAD_TO_DEG, 0.0f, 0.0f, 1.0f);
        if (f_79014262 != 0.0f) C_37925375.m_51248307(f_79014262 * graphite$RAD_TO_DEG, 0.0f, 1.0f, 0.0f);
        if (f_15806199 != 0.0f) C_37925375.m_51248307(f_15806199 * graphite$RAD_TO_DEG, 1.0f, 0.0f, 0.0f);
    }

    @Unique
    private TextureRegion graphite$textureRegion() {
        // Uses the texture bound on unit 0. A null result makes callers fall back to the original
        // method.
        return GraphiteEntityState.getOrUploadTexture(GLTextureBridge.getBoundTextureId(0));
    }

    @Unique
    private void graphite$recordCuboids(float scale, TextureRegion region) {
        // A null or empty box list records nothing. Children are still rendered by the callers.
        // Returns before reading any render state when there are no boxes.
        if (f_14203554 == null || f_14203554.isEmpty()) return;

        // The modelview is copied once and shared by every cuboid of this part.
        // Copied once per part. The per-box matrix uses a separate scratch, so modelView stays
        // unchanged across the loop.
        Matrix4f modelView = graphite$MODEL_VIEW_SCRATCH.get().set(RenderSystem.modelView());
        boolean blending = PipelineState.blendInfo.enabled;
        // With blending off the layer is always OPAQUE. A source factor of 2 selects GLINT, which
        // excludes TRANSLUCENT.
        // Glint passes are detected by the blend source factor and carry the
        // texture matrix so their UVs scroll.
        boolean glintBlend = blending
            && PipelineState.blendInfo.srcRgbFactor == 2;
        boolean translucentBlend = !glintBlend
            && blending
            && PipelineState.blendInfo.srcRgbFactor == 6
            && PipelineState.blendInfo.dstRgbFactor == 7;
        EntityRenderLayer layer = glintBlend ? EntityRenderLayer.GLINT
            : translucentBlend ? EntityRenderLayer.TRANSLUCENT
            : EntityRenderLayer.OPAQUE;
        // Bit 0 is lighting and bit 1 is lightmap; with both on the value is 3.
        int lightingFlags = (RenderState.lightingEnabled ? 1 : 0)
            | (RenderState.lightmapEnabled ? 2 : 0);

        // Identity UV transform; glint draws take it from the current texture matrix.
        float gm00 = 1.0f;
        float gm01 = 0.0f;
        float gm10 = 0.0f;
        float gm11 = 1.0f;
        float gm30 = 0.0f;
        float gm31 = 0.0f;
        if (glintBlend) {
            // Only the 2D part is kept: the upper-left 2x2 with off-diagonals swapped, plus the
            // x/y translation m30 and m31.
            Matrix4f texture = graphite$TEXTURE_SCRATCH.get().set(RenderSystem.texture());
            gm00 = texture.m00();
            gm01 = texture.m10();
            gm10 = texture.m01();
            gm11 = texture.m11();
            gm30 = texture.m30();
            gm31 = texture.m31();
        }

        ByteBuffer lightmap = RenderState.lightmapCoords.getBuffer();
        // The first two lightmap floats are divided by 16 and clamped: 240.0 gives 15, and 250.0
        // also gives 15 after clamping.
        int blockLight = graphite$clampLight(
            (int) (lightmap.getFloat(0) / 16.0f)
        );
        int skyLight = graphite$clampLight(
            (int) (lightmap.getFloat(4) / 16.0f)
        );

        ByteBuffer shaderColor = RenderState.getShaderColor().getBuffer();
        // Channels at byte offsets 0, 4, 8 and 12 are scaled to 0..255 by truncation, so 0.5 gives
        // 127.
        int tint = EntityModelCollector.packRGBA(
            (int) (shaderColor.getFloat(0) * 255.0f),
            (int) (shaderColor.getFloat(4) * 255.0f),
            (int) (shaderColor.getFloat(8) * 255.0f),
            (int) (shaderColor.getFloat(12) * 255.0f)
        );
        ByteBuffer overlayColor = RenderState.getOverlayColor().getBuffer();
        int overlay = EntityModelCollector.packRGBA(
            (int) (overlayColor.getFloat(0) * 255.0f),
            (int) (overlayColor.getFloat(4) * 255.0f),
            (int) (overlayColor.getFloat(8) * 255.0f),
            (int) (overlayColor.getFloat(12) * 255.0f)
        );

        for (int i = 0, s = f_14203554.size(); i < s; i++) {
            C_67186370 cuboid = f_14203554.get(i);
            int[] uvData = ((ModelBoxUvAccess) (Object) cuboid).graphite$uvData();
            // Boxes without UV data are skipped and not drawn.
            if (uvData == null) continue;

            // Inflation is read only when index 12 exists, otherwise it is 0.
            // Index 12, when present, holds the inflate amount as raw float bits; shorter arrays
            // mean no inflate.
            float inflation = uvData.length > 12 ? Float.intBitsToFloat(uvData[12]) : 0.0f;
            // The box centre is in scaled units.
            float cx = (cuboid.f_40644007 + cuboid.f_42070855) * 0.5f * scale;
            float cy = (cuboid.f_73985760 + cuboid.f_38487215) * 0.5f * scale;
            float cz = (cuboid.f_44229910 + cuboid.f_19931009) * 0.5f * scale;
            // Inflation widens both sides. A box from -4 to 4 with inflation 0.5 has width 9
            // before scaling.
            // Inflate grows both sides, so it counts twice in the size. For a box from -4 to 4
            // with inflate 0.5 and scale 0.0625, the center is 0 and the size is (8 + 1) * 0.0625
            // = 0.5625.
            float sx = graphite$safeScale(cuboid.f_42070855 - cuboid.f_40644007 + inflation * 2.0f) * scale;
            float sy = graphite$safeScale(cuboid.f_38487215 - cuboid.f_73985760 + inflation * 2.0f) * scale;
            float sz = graphite$safeScale(cuboid.f_19931009 - cuboid.f_44229910 + inflation * 2.0f) * scale;

            // Maps a unit cube at the origin onto this box: first the move to the centre, then the
            // size scale.
            // Maps a unit cube centered on the origin onto the inflated cuboid. The scratch
            // instance is reused for every box, so anything record keeps must be copied.
            Matrix4f model = graphite$MODEL_SCRATCH.get()
                .set(modelView)
                .translate(cx, cy, cz)
                .scale(sx, sy, sz);
            EntityModelCollector.record(
                model,
                uvData,
                region,
                blockLight,
                skyLight,
                tint,
                overlay,
                lightingFlags,
                gm00,
                gm01,
                gm10,
                gm11,
                gm30,
                gm31,
                layer
            );
        }
    }

    @Unique
    private static int graphite$clampLight(int value) {
        // The result is in 0..15: -3 gives 0 and 20 gives 15.
        return Math.max(0, Math.min(15, value));
    }

    @Unique
    private static float graphite$safeScale(float value) {
        // Widths under 1e-4 become ±1e-4 so flat boxes keep an invertible matrix. The sign is
        // kept; 0 and -0.0 both give +1e-4.
        if (Math.abs(value) >= 1.0E-4f) return value;
        return value < 0.0f ? -1.0E-4f : 1.0E-4f;
    }
}
