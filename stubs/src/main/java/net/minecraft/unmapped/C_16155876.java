// Stand-in for the game's OpenGlHelper (Minecraft 1.8.9): the framebuffer and renderbuffer calls,
// made here through GL30, and their GL constants (static and not final: the game sets them when GL
// starts); the texture units and the lightmap's coordinates, through GL13.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public class C_16155876 {
    public static int f_84571442 = GL30.GL_FRAMEBUFFER;
    public static int f_50936782 = GL30.GL_RENDERBUFFER;
    public static int f_03042584 = GL30.GL_COLOR_ATTACHMENT0;
    public static int f_16625824 = GL30.GL_DEPTH_ATTACHMENT;
    public static int f_41422453 = GL30.GL_FRAMEBUFFER_COMPLETE;
    public static int f_09605935 = GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
    public static int f_62634645 = GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
    public static int f_64457826 = GL30.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER;
    public static int f_63883116 = GL30.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER;
    public static int defaultTexUnit = GL13.GL_TEXTURE0;
    public static int lightmapTexUnit = GL13.GL_TEXTURE1;

    /**
     * Always true in this stub; the game's helper checks that the context supports framebuffers
     * and that the setting for them is on.
     */
    public static boolean m_16091954() {
        return true;
    }

    /**
     * Like the other framebuffer calls here, this goes straight to GL30, without the game's choice
     * among GL30, ARB and EXT entry points or its support check.
     */
    public static void m_06725793(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void m_99919886(int target, int renderbuffer) {
        GL30.glBindRenderbuffer(target, renderbuffer);
    }

    public static void m_34336064(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static void m_68927372(int renderbuffer) {
        GL30.glDeleteRenderbuffers(renderbuffer);
    }

    public static int m_25440982() {
        return GL30.glGenFramebuffers();
    }

    public static int m_15601432() {
        return GL30.glGenRenderbuffers();
    }

    public static void m_24921241(int target, int internalFormat, int width, int height) {
        GL30.glRenderbufferStorage(target, internalFormat, width, height);
    }

    public static void m_01372162(int target, int attachment, int renderbufferTarget, int renderbuffer) {
        GL30.glFramebufferRenderbuffer(target, attachment, renderbufferTarget, renderbuffer);
    }

    public static int m_05519344(int target) {
        return GL30.glCheckFramebufferStatus(target);
    }

    public static void m_06264030(int target, int attachment, int textureTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, textureTarget, texture, level);
    }

    public static void setLightmapTextureCoords(int target, float u, float v) {
        GL13.glMultiTexCoord2f(target, u, v);
    }

    public static String m_24812603() {
        return "<unknown>";
    }
}
