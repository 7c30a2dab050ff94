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

    /**
     * preInit runs at the start of every m_97212553 call, before the frame is opened.
     */
    @Inject(method = "m_97212553", at = @At("HEAD"))
    void impl$runGameLoop$preFrame(CallbackInfo ci) {
        Renderer.INSTANCE.preInit();
        // The game loop records its own frames, so the start-up blit ends here.
        Renderer.setStartupBlitActive(false);
    }

    /**
     * The frame is opened here rather than at the loop head, so beginFrame always precedes the
     * clear of the same bitmask.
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
     * Binding the main target becomes beginMainPass. The target and its viewport flag are ignored.
     * The boolean argument is ignored and the replaced call never runs.
     */
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_33031986(Z)V"))
    void impl$runGameLoop$bind(C_06196994 mainRenderTarget, boolean flag) {
        Renderer.INSTANCE.beginMainPass();
    }

    /**
     * Unbinding the main target becomes endMainPass.
     * Cursor.endFrame runs before the main pass closes, the reverse of the begin order above.
     */
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_15841644()V"))
    void impl$runGameLoop$unbind(C_06196994 mainRenderTarget) {
        Cursor.endFrame();
        Renderer.INSTANCE.endMainPass();
    }

    /**
     * The loop's Thread.yield is skipped entirely.
     */
    // Suppresses the game loop's Thread.yield() call
    @Redirect(method = "m_97212553", at = @At(value = "INVOKE", target = "Ljava/lang/Thread;yield()V"))
    void impl$runGameLoop$Thread$Yield() {
    }

    /**
     * Reports RenderState's limit instead of any value probed here.
     */
    @Overwrite
    public static int m_48314345() {
        return RenderState.maxSupportedTextureSize();
    }

}
