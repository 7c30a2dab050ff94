package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.pipeline.RenderState;

import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * There is no GL context: the texture-unit calls the game makes on LWJGL's GL13 (the active unit, the
 * lightmap's coordinates) go to the renderer's mirror of that state. Remap is off because GL13 is not
 * a game class.
 */
@Mixin(value = GL13.class, remap = false)
public abstract class MixinGL13 {

    @Overwrite
    public static void glActiveTexture(int texture) {
        GLTextureBridge.activeTexture = texture - GL13.GL_TEXTURE0;
    }

    /**
     * Only the lightmap unit's (unit 1's) coordinates are read.
     */
    @Overwrite
    public static void glMultiTexCoord2f(int target, float s, float t) {
        if (target == GL13.GL_TEXTURE1) RenderState.INSTANCE.setLightmapCoords(s, t);
    }
}
