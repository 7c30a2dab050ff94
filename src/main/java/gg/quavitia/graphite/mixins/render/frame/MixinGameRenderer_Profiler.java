/*
 * Times each call of m_63866511 on C_03140863 by taking FrameProfiler.begin at its head and
 * passing that value with the label world to FrameProfiler.end at each return.
 */
package gg.quavitia.graphite.mixins.render.frame;

import gg.quavitia.graphite.utils.FrameProfiler;

import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_03140863.class)
public class MixinGameRenderer_Profiler {

    @Unique
    private long graphite$worldStart;

    @Inject(method = "m_63866511", at = @At("HEAD"))
    private void graphite$worldBegin(CallbackInfo ci) {
        graphite$worldStart = FrameProfiler.begin();
    }

    /**
     * A call that ends by an exception never reaches this injection, so no sample is reported for
     * it.
     */
    @Inject(method = "m_63866511", at = @At("RETURN"))
    private void graphite$worldEnd(CallbackInfo ci) {
        FrameProfiler.end("world", graphite$worldStart);
    }
}
