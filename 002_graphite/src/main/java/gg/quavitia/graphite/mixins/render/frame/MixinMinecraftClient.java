package gg.quavitia.graphite.mixins.render.frame;

import gg.quavitia.graphite.accessibility.Cursor;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraftClient {

    @Inject(method = "m_97212553", at = @At("HEAD"))
    void impl$runGameLoop$preFrame(CallbackInfo ci) {
        Renderer.INSTANCE.preInit();
    }

    /**
     * Replaces the loop's clear call. The cursor and renderer frames start first, then the mask
     * goes unchanged to RenderState.clear.
     */
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_10221654(I)V"))
    void impl$runGameLoop$clear(int mask) {
        Cursor.beginFrame();
        Renderer.INSTANCE.beginFrame();
        RenderState.clear(mask);
    }

    /**
     * The boolean argument is ignored and the replaced call never runs.
     */
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_33031986(Z)V"))
    void impl$runGameLoop$bind(C_06196994 instance, boolean b) {
        Renderer.INSTANCE.beginMainPass();
    }

    /**
     * Cursor.endFrame runs before the main pass closes, the reverse of the begin order above.
     */
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_15841644()V"))
    void impl$runGameLoop$unbind(C_06196994 instance) {
        Cursor.endFrame();
        Renderer.INSTANCE.endMainPass();
    }

    // Suppresses the game loop's Thread.yield() call
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Ljava/lang/Thread;yield()V"))
    void impl$runGameLoop$Thread$Yield() {
    }

    @Overwrite
    public static int m_48314345() {
        return RenderState.maxSupportedTextureSize();
    }
}
