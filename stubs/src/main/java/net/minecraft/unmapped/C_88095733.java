// Stand-in for the game's TextureUtil (Minecraft 1.8.9): GL texture ids, storage, uploads and binding.
// The GL calls are the game's; there is no GL context, so the mod's mixins take them.
package net.minecraft.unmapped;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class C_88095733 {
    public static int m_92095050() {
        return GL11.glGenTextures();
    }

    public static void m_63913887(int textureId) {
        GL11.glDeleteTextures(textureId);
    }

    public static void m_61203225(int textureId, int maxLevel, int width, int height) {
        m_95833410(textureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
        for (int level = 0; level <= maxLevel; level++) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, width >> level, height >> level, 0,
                    GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
        }
    }

    /**
     * Fills level 0 of an allocated texture with ARGB pixels, with its filter and wrap mode.
     */
    public static void uploadTexture(int textureId, int[] pixels, int width, int height, boolean blur, boolean clamp) {
        m_95833410(textureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, clamp ? GL11.GL_CLAMP : GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, clamp ? GL11.GL_CLAMP : GL11.GL_REPEAT);
        IntBuffer data = BufferUtils.createIntBuffer(pixels.length);
        data.put(pixels).flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, data);
    }

    public static void m_95833410(int textureId) {
        C_37925375.m_20466433(textureId);
    }
}
