package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.pipeline.PipelineState;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.entity.EntityModelCollector;
import gg.quavitia.graphite.render.entity.GraphiteEntityState;
import gg.quavitia.graphite.render.entity.ModelBoxUvStore;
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
 * While entity recording is active, every cuboid of a model part is captured
 * into the {@link EntityModelCollector} (as model transform + UV/texture data)
 * instead of being drawn. The part's own matrix push/pop stays intact, so child
 * boxes and child parts accumulate parent transforms as before - only the
 * resulting matrix is snapshotted.
 *
 * <p>Outside recording, or when the bound texture has no region, the original
 * path runs, with its display list call replaced by direct buffer emission.
 */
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
    @Shadow public List<C_67186370> f_14203554;
    @Shadow public List<C_94760802> f_81293605;
    @Shadow private int f_89354052;
    @Shadow private boolean f_31795364;

    @Unique
    private static final float graphite$RAD_TO_DEG = 57.295776F;
    @Unique
    private static final ThreadLocal<Matrix4f> graphite$MODEL_VIEW_SCRATCH =
        ThreadLocal.withInitial(Matrix4f::new);
    @Unique
    private static final ThreadLocal<Matrix4f> graphite$MODEL_SCRATCH =
        ThreadLocal.withInitial(Matrix4f::new);
    @Unique
    private static final ThreadLocal<Matrix4f> graphite$TEXTURE_SCRATCH =
        ThreadLocal.withInitial(Matrix4f::new);

    /**
     * Stores the result of m_20884853(1) and sets f_31795364 without building any geometry. The
     * redirects below emit each box directly on every render instead.
     */
    @Overwrite
    private void m_29024027(float scale) {
        this.f_89354052 = C_02041937.m_20884853(1);
        this.f_31795364 = true;
    }

    /**
     * While recording with a texture region, this applies the part's offsets, records its boxes,
     * recurses into children, undoes the offsets in reverse order, and then cancels so the
     * original body never runs. Otherwise the original body runs as usual.
     */
    @Inject(method = "m_71968273", at = @At("HEAD"), cancellable = true)
    private void graphite$recordRender(float scale, CallbackInfo ci) {
        // Hidden or invisible parts render nothing; otherwise capture.
        if (!GraphiteEntityState.isRecording()) {
            return;
        }
        // Cancelling here also skips every child of this part.
        if (this.f_98170859 || !this.f_44206281) {
            ci.cancel();
            return;
        }
        TextureRegion region = graphite$textureRegion();
        if (region == null) {
            // No texture region: the original path runs.
            return;
        }

        // The negated call at the end undoes this offset, so every later step must leave the stack
        // balanced.
        C_37925375.m_36201038(this.f_45650245, this.f_31509258, this.f_92520601);
        // A non-zero rotation takes priority: its offset is pushed and later popped. With only a
        // translation, the offset is undone by applying it negated, and no push is spent.
        boolean rotation = this.f_15806199 != 0.0F
            || this.f_79014262 != 0.0F
            || this.f_52640217 != 0.0F;
        boolean translation = this.f_79022849 != 0.0F
            || this.f_84162593 != 0.0F
            || this.f_99846060 != 0.0F;
        if (rotation) {
            C_37925375.m_55305366();
            // Only this offset group is multiplied by scale; the f_45650245 group above is applied
            // unscaled.
            C_37925375.m_36201038(this.f_79022849 * scale, this.f_84162593 * scale, this.f_99846060 * scale);
            graphite$applyRotation();
        } else if (translation) {
            C_37925375.m_36201038(this.f_79022849 * scale, this.f_84162593 * scale, this.f_99846060 * scale);
        }

        // Boxes are recorded under this part's full transform before the children add their own.
        graphite$recordCuboids(scale, region);

        if (this.f_81293605 != null) {
            int childCount = this.f_81293605.size();
            for (int i = 0; i < childCount; i++) {
                // Children re-enter the same hook, so they record under this part's accumulated
                // matrix.
                this.f_81293605.get(i).m_71968273(scale);
            }
        }

        // Undo in reverse order of application; a mismatch here would shift every part drawn
        // afterwards.
        if (rotation) {
            C_37925375.m_23590488();
        } else if (translation) {
            C_37925375.m_36201038(-this.f_79022849 * scale, -this.f_84162593 * scale, -this.f_99846060 * scale);
        }
        C_37925375.m_36201038(-this.f_45650245, -this.f_31509258, -this.f_92520601);
        ci.cancel();
    }

    /**
     * Same capture for m_33949595, but it always pushes, even with all angles at zero. It never
     * applies the f_45650245 group offset and pops once at the end.
     */
    @Inject(method = "m_33949595", at = @At("HEAD"), cancellable = true)
    private void graphite$recordRotateAndRender(float scale, CallbackInfo ci) {
        if (!GraphiteEntityState.isRecording()) {
            return;
        }
        if (this.f_98170859 || !this.f_44206281) {
            ci.cancel();
            return;
        }
        TextureRegion region = graphite$textureRegion();
        if (region == null) {
            return;
        }

        C_37925375.m_55305366();
        C_37925375.m_36201038(this.f_79022849 * scale, this.f_84162593 * scale, this.f_99846060 * scale);
        graphite$applyRotation();

        graphite$recordCuboids(scale, region);

        if (this.f_81293605 != null) {
            int childCount = this.f_81293605.size();
            for (int i = 0; i < childCount; i++) {
                this.f_81293605.get(i).m_71968273(scale);
            }
        }
        C_37925375.m_23590488();
        ci.cancel();
    }

    /**
     * Replaces the display list call with emitting every box of the part
     * directly into the tessellator's buffer builder.
     */
    @Redirect(
        method = "m_71968273",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V")
    )
    void impl$render(int list, float scale) {
        // The list id is ignored. Scale is the enclosing method's own argument, and every box is
        // written into the shared buffer builder on each call.
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();
        int boxCount = this.f_14203554.size();
        for (int i = 0; i < boxCount; i++) {
            this.f_14203554.get(i).m_03447835(bufferBuilder, scale);
        }
    }

    @Redirect(
        method = "m_33949595",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V")
    )
    void impl$renderForceTransform(int list, float scale) {
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();
        int boxCount = this.f_14203554.size();
        for (int i = 0; i < boxCount; i++) {
            this.f_14203554.get(i).m_03447835(bufferBuilder, scale);
        }
    }

    @Unique
    private void graphite$applyRotation() {
        if (this.f_52640217 != 0.0F) {
            C_37925375.m_51248307(this.f_52640217 * graphite$RAD_TO_DEG, 0.0F, 0.0F, 1.0F);
        }
        if (this.f_79014262 != 0.0F) {
            C_37925375.m_51248307(this.f_79014262 * graphite$RAD_TO_DEG, 0.0F, 1.0F, 0.0F);
        }
        if (this.f_15806199 != 0.0F) {
            C_37925375.m_51248307(this.f_15806199 * graphite$RAD_TO_DEG, 1.0F, 0.0F, 0.0F);
        }
    }

    @Unique
    private TextureRegion graphite$textureRegion() {
        // Uses the texture bound on unit 0. A null result sends both hooks back to the original
        // path.
        return GraphiteEntityState.getOrUploadTexture(GLTextureBridge.getBoundTextureId(0));
    }

    @Unique
    private void graphite$recordCuboids(float scale, TextureRegion region) {
        // Returns before reading any render state when there are no boxes.
        if (this.f_14203554 == null || this.f_14203554.isEmpty()) {
            return;
        }
        // Copied once per part. The per-box matrix uses a separate scratch, so modelView stays
        // unchanged across the loop.
        Matrix4f modelView = graphite$MODEL_VIEW_SCRATCH.get().set(RenderSystem.modelView());
        // Glint passes are detected by the blend source factor and carry the
        // texture matrix so their UVs scroll.
        boolean glint = PipelineState.blendInfo.srcRgbFactor == 2;
        // Identity defaults, so non-glint UVs reach the collector untransformed.
        float tm00 = 1.0F;
        float tm01 = 0.0F;
        float tm10 = 0.0F;
        float tm11 = 1.0F;
        float tm30 = 0.0F;
        float tm31 = 0.0F;
        if (glint) {
            Matrix4f texture = graphite$TEXTURE_SCRATCH.get().set(RenderSystem.texture());
            tm00 = texture.m00();
            // JOML names entries mColumnRow, so tm01 reads m10 and tm10 reads m01. tm30 and tm31
            // take the translation entries m30 and m31.
            tm01 = texture.m10();
            tm10 = texture.m01();
            tm11 = texture.m11();
            tm30 = texture.m30();
            tm31 = texture.m31();
        }

        ByteBuffer light = RenderState.lightmapCoords.getBuffer();
        // Stored floats are divided by 16, truncated and clamped to 0..15. For example, 240.0
        // gives 15, 250.0 gives 15 after the clamp, and -8.0 gives 0.
        int lightU = graphite$clampLight((int) (light.getFloat(0) / 16.0F));
        int lightV = graphite$clampLight((int) (light.getFloat(4) / 16.0F));

        // Each channel is scaled by 255 and truncated, so 1.0 gives 255 and 0.5 gives 127.
        ByteBuffer color = RenderState.getShaderColor().getBuffer();
        int packedColor = EntityModelCollector.packRGBA(
            (int) (color.getFloat(0) * 255.0F),
            (int) (color.getFloat(4) * 255.0F),
            (int) (color.getFloat(8) * 255.0F),
            (int) (color.getFloat(12) * 255.0F)
        );
        ByteBuffer overlay = RenderState.getOverlayColor().getBuffer();
        int packedOverlay = EntityModelCollector.packRGBA(
            (int) (overlay.getFloat(0) * 255.0F),
            (int) (overlay.getFloat(4) * 255.0F),
            (int) (overlay.getFloat(8) * 255.0F),
            (int) (overlay.getFloat(12) * 255.0F)
        );

        int boxCount = this.f_14203554.size();
        for (int i = 0; i < boxCount; i++) {
            C_67186370 box = this.f_14203554.get(i);
            int[] uvData = ModelBoxUvStore.get(box);
            // Boxes without stored UV data are left out of the recording entirely.
            if (uvData == null) {
                continue;
            }
            // Index 12, when present, holds the inflate amount as raw float bits; shorter arrays
            // mean no inflate.
            float inflate = uvData.length > 12 ? Float.intBitsToFloat(uvData[12]) : 0.0F;
            float cx = (box.f_40644007 + box.f_42070855) * 0.5F * scale;
            float cy = (box.f_73985760 + box.f_38487215) * 0.5F * scale;
            float cz = (box.f_44229910 + box.f_19931009) * 0.5F * scale;
            // Inflate grows both sides, so it counts twice in the size. For a box from -4 to 4
            // with inflate 0.5 and scale 0.0625, the center is 0 and the size is (8 + 1) * 0.0625
            // = 0.5625.
            float sx = (box.f_42070855 - box.f_40644007 + inflate * 2.0F) * scale;
            float sy = (box.f_38487215 - box.f_73985760 + inflate * 2.0F) * scale;
            float sz = (box.f_19931009 - box.f_44229910 + inflate * 2.0F) * scale;
            // Maps a unit cube centered on the origin onto the inflated cuboid. The scratch
            // instance is reused for every box, so anything record keeps must be copied.
            Matrix4f model = graphite$MODEL_SCRATCH.get()
                .set(modelView)
                .translate(cx, cy, cz)
                .scale(sx, sy, sz);
            EntityModelCollector.record(
                model, uvData, region, lightU, lightV,
                packedColor, packedOverlay, tm00, tm01, tm10, tm11, tm30, tm31,
                glint
            );
        }
    }

    @Unique
    private static int graphite$clampLight(int level) {
        return Math.max(0, Math.min(15, level));
    }
}
