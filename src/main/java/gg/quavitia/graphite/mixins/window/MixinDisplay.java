package gg.quavitia.graphite.mixins.window;

import gg.quavitia.graphite.GraphiteVK;
import gg.quavitia.graphite.pipeline.PipelineCacheStore;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.render.Renderer;
import gg.quavitia.graphite.render.entity.GraphiteEntityState;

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
        // Until the game loop records frames, the game's start-up screens reach the window through
        // the framebuffer blit.
        Renderer.setStartupBlitActive(true);
    }

    /**
     * The window goes away with the game's Vulkan work: the pipeline cache is written for the next
     * start, and the entity instancing resources go once the device has finished the last frame.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private static void endVulkanWork(CallbackInfo ci) {
        PipelineCacheStore.INSTANCE.save(GraphiteVK.INSTANCE.getPipelineCache());
        GraphiteVK.INSTANCE.getDevice().waitIdle();
        GraphiteEntityState.destroy();
    }
}
