/*
 * Times each call of m_94668477 on C_97866173 by taking FrameProfiler.begin at its head and
 * passing that value with the label hud to FrameProfiler.end at each return.
 */
package gg.quavitia.graphite.mixins.render.frame;

import gg.quavitia.graphite.utils.FrameProfiler;

import net.minecraft.unmapped.C_97866173;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = C_97866173.class, priority = 1200)
public class MixinInGameHud_Profiler {

    @Unique
    private long graphite$hudStart;

    @Inject(method = "m_94668477", at = @At("HEAD"))
    private void graphite$hudBegin(CallbackInfo ci) {
        graphite$hudStart = FrameProfiler.begin();
    }

    /**
     * A call that ends by an exception never reaches this injection, so no sample is reported for
     * it.
     */
    @Inject(method = "m_94668477", at = @At("RETURN"))
    private void graphite$hudEnd(CallbackInfo ci) {
        FrameProfiler.end("hud", graphite$hudStart);
    }
}
