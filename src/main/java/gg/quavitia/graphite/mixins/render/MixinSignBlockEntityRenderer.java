/*
 * Reworks m_07188493 of C_64763561: it runs between GraphiteEntityState.pushSuppression and
 * popSuppression, its glNormal3f calls do nothing, and its string for each text comes from a
 * width-90 wrap done in graphite$format. The wrap redirect only passes the text through and
 * records the C_23014920. The string redirect needs that renderer, so it must run after the wrap
 * redirect. Results are cached in SignTextCache by text.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.entity.GraphiteEntityState;
import gg.quavitia.graphite.render.text.SignTextCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.unmapped.C_22460678;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_64763561;
import net.minecraft.unmapped.C_76333330;
import net.minecraft.unmapped.C_95231345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_64763561.class)
public class MixinSignBlockEntityRenderer {
    @Unique
    private final List<C_95231345> graphite$wrapped = new ArrayList<>(1);
    @Unique
    private C_23014920 graphite$textRenderer;

    @Inject(method = "m_07188493", at = @At("HEAD"))
    private void graphite$beforeSign(C_22460678 blockEntity, double x, double y, double z, float tickDelta, int destroyProgress, CallbackInfo ci) {
        GraphiteEntityState.pushSuppression();
    }

    @Inject(method = "m_07188493", at = @At("RETURN"))
    private void graphite$afterSign(C_22460678 blockEntity, double x, double y, double z, float tickDelta, int destroyProgress, CallbackInfo ci) {
        GraphiteEntityState.popSuppression();
    }

    @Redirect(method = "m_07188493", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glNormal3f(FFF)V"))
    void impl$glNormal3f(float nx, float ny, float nz) {
    }

    // Wrapping is deferred to graphite$format; the line is passed through unwrapped here.
    @Redirect(method = "m_07188493", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_76333330;m_07783905(Lnet/minecraft/unmapped/C_95231345;ILnet/minecraft/unmapped/C_23014920;ZZ)Ljava/util/List;"))
    private List<C_95231345> graphite$wrapLines(C_95231345 text, int width, C_23014920 textRenderer, boolean leading, boolean trailing) {
        // Saved for graphite$format, which wraps with it later in the same call.
        this.graphite$textRenderer = textRenderer;
        List<C_95231345> resultList = this.graphite$wrapped;
        if (resultList.isEmpty()) {
            resultList.add(text);
        } else {
            resultList.set(0, text);
        }
        return resultList;
    }

    @Redirect(method = "m_07188493", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_95231345;m_42269114()Ljava/lang/String;"))
    private String graphite$asFormattedString(C_95231345 text, C_22460678 blockEntity, double x, double y, double z, float tickDelta, int destroyProgress) {
        // Zero or more skips the cache and wraps on every call; only negative values read and fill
        // SignTextCache.
        if (blockEntity.f_23440166 >= 0) {
            return this.graphite$format(text);
        }
        String cached = SignTextCache.get(text);
        if (cached == null) {
            cached = this.graphite$format(text);
            SignTextCache.put(text, cached);
        }
        return cached;
    }

    @Unique
    private String graphite$format(C_95231345 text) {
        // This call is in an added method, not in m_07188493, so the wrap redirect above does not
        // apply and the real wrap runs.
        List<C_95231345> wrapped = C_76333330.m_07783905(text, 90, this.graphite$textRenderer, false, true);
        // Only the first wrapped line is kept; a null or empty result gives an empty string.
        return wrapped != null && !wrapped.isEmpty() ? wrapped.get(0).m_42269114() : "";
    }
}
