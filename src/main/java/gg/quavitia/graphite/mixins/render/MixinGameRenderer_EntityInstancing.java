package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.entity.GraphiteEntityState;

import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records entity models for the duration of the world pass {@code C_03140863.m_63866511}, and draws
 * them at its end, while the world's projection is still current.
 */
@Mixin(C_03140863.class)
public class MixinGameRenderer_EntityInstancing {

    @Inject(method = "m_63866511", at = @At("HEAD"))
    private void graphite$beginEntities(float partialTicks, long finishTimeNano, CallbackInfo ci) {
        GraphiteEntityState.beginFrame();
    }

    @Inject(method = "m_63866511", at = @At("RETURN"))
    private void graphite$endEntities(float partialTicks, long finishTimeNano, CallbackInfo ci) {
        GraphiteEntityState.endFrame();
    }
}
