package gg.quavitia.graphite.mixins.window;

import gg.quavitia.graphite.pipeline.RenderState;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.PixelFormat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Display.class)
public abstract class MixinDisplay {

    /**
     * TAIL runs only after create returns normally. If window creation throws, the renderer is
     * never initialized.
     */
    @Inject(method = "create(Lorg/lwjgl/opengl/PixelFormat;)V", at = @At("TAIL"))
    private static void initializeRenderer(PixelFormat pixelFormat, CallbackInfo ci) {
        RenderState.initRenderer();
    }
}
