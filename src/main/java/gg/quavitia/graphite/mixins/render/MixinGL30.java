package gg.quavitia.graphite.mixins.render;

import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

/**
 * There is no GL context: the framebuffer and renderbuffer calls the game makes on LWJGL's GL30 only
 * hand out ids, and every framebuffer is complete. The game's framebuffer keeps its Vulkan target in
 * MixinFramebuffer. Remap is off because GL30 is not a game class.
 */
@Mixin(value = GL30.class, remap = false)
public abstract class MixinGL30 {

    /**
     * Framebuffer and renderbuffer ids share one count from 1.
     */
    @Unique
    private static int nextId = 1;

    @Overwrite
    public static int glGenFramebuffers() {
        return nextId++;
    }

    @Overwrite
    public static int glGenRenderbuffers() {
        return nextId++;
    }

    @Overwrite
    public static int glCheckFramebufferStatus(int target) {
        return GL30.GL_FRAMEBUFFER_COMPLETE;
    }

    @Overwrite
    public static void glBindFramebuffer(int target, int framebuffer) {
    }

    @Overwrite
    public static void glBindRenderbuffer(int target, int renderbuffer) {
    }

    @Overwrite
    public static void glDeleteFramebuffers(int framebuffer) {
    }

    @Overwrite
    public static void glDeleteRenderbuffers(int renderbuffer) {
    }

    @Overwrite
    public static void glRenderbufferStorage(int target, int internalformat, int width, int height) {
    }

    @Overwrite
    public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
    }

    @Overwrite
    public static void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
    }
}
