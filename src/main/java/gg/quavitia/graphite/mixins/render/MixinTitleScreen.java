/*
 * Changes C_95462098: the m_58083806 call inside m_93956703 is dropped, m_31936294 now only calls
 * m_35226578(0), and m_47002234 ends by releasing f_68299424 through m_85604610.
 */
package gg.quavitia.graphite.mixins.render;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95462098;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_95462098.class)
public class MixinTitleScreen extends C_85740840 {
    @Shadow
    private C_22168528 f_68299424;

    @Redirect(method = "m_93956703", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_95462098;m_58083806(IIIIII)V"))
    void impl$fillGradient(C_95462098 instance, int left, int top, int right, int bottom, int startColor, int endColor) {
    }

    @Overwrite
    private void m_31936294(int ignored, int ignored2, float partialTick) {
        // The three arguments are ignored.
        this.m_35226578(0);
    }

    @Inject(method = "m_47002234", at = @At("TAIL"))
    private void graphite$closeBackgroundTexture(CallbackInfo ci) {
        // Releases once: the field is nulled after the call, so a second m_47002234 finds null and
        // does nothing.
        if (this.f_68299424 != null) {
            this.f_78495264.m_65924382().m_85604610(this.f_68299424);
            this.f_68299424 = null;
        }
    }
}
