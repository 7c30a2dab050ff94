package gg.quavitia.graphite.mixins.texture;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * There is no GL context: the texture calls the game and the mod make on LWJGL's GL11 go to the
 * bound texture's bridge instead. The target is always GL_TEXTURE_2D; remap is off because GL11 is
 * not a game class.
 */
@Mixin(value = GL11.class, remap = false)
public abstract class MixinGL11 {

    @Overwrite
    public static void glTexParameteri(int target, int pname, int param) {
        GLTextureBridge.getBoundTexture().texParameter(pname, param);
    }

    @Overwrite
    public static void glTexParameterf(int target, int pname, float param) {
        GLTextureBridge.getBoundTexture().texParameter(pname, (int) param);
    }

    /**
     * Only storage: the callers pass no pixels.
     */
    @Overwrite
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {
        GLTextureBridge.getBoundTexture().texImage2D(width, height);
    }

    @Overwrite
    public static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                       int format, int type, IntBuffer pixels) {
        GLTextureBridge.getBoundTexture().texSubImage2D(level, xoffset, yoffset, width, height, pixels);
    }

    @Overwrite
    public static void glDeleteTextures(int texture) {
        GLTextureBridge.deleteTexture(texture);
    }
}
