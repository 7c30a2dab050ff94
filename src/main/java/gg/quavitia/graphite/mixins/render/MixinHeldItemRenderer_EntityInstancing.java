/*
 * Pairs one GraphiteEntityState.pushSuppression at the start of m_90564419 with one popSuppression
 * at each normal return, so every completed call leaves the suppression depth where it found it.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.entity.GraphiteEntityState;

import net.minecraft.unmapped.C_42537896;
import net.minecraft.unmapped.C_74425583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pushes entity-recording suppression for the duration of {@code C_42537896.m_90564419},
 * so held items drawn there keep their normal draw path.
 */
@Mixin(C_42537896.class)
public class MixinHeldItemRenderer_EntityInstancing {

    /**
     * HEAD runs before any of the method's own code, so suppression covers the whole body,
     * including nested draws made from it.
     */
    @Inject(method = "m_90564419", at = @At("HEAD"))
    private void graphite$beforeHeldItem(C_74425583 entity, float limbAngle, float limbDistance,
                                         float tickDelta, float age,
                                         float headYaw, float headPitch,
                                         float scale, CallbackInfo ci) {
        GraphiteEntityState.pushSuppression();
    }

    @Inject(method = "m_90564419", at = @At("RETURN"))
    private void graphite$afterHeldItem(C_74425583 entity, float limbAngle, float limbDistance,
                                        float tickDelta, float age,
                                        float headYaw, float headPitch,
                                        float scale, CallbackInfo ci) {
        // A RETURN injection does not run when the method exits by throwing. In that case the
        // matching pop is skipped and the pushed level stays in place.
        GraphiteEntityState.popSuppression();
    }
}
