/*
 * Calls Renderer.INSTANCE.endFrame at the head of every LWJGL Display.update, so the renderer's
 * frame ends before the window is updated.
 */
package gg.quavitia.graphite.mixins.render.frame;

import gg.quavitia.graphite.render.Renderer;

import org.lwjgl.opengl.Display;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Display.class)
public class MixinDisplay {

    @Inject(method = "update", at = @At("HEAD"))
    private static void endFrame(CallbackInfo ci) {
        Renderer.INSTANCE.endFrame();
    }
}
