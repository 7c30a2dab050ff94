// Stand-in for the game's GlStateManager (Minecraft 1.8.9): the static GL state calls the game and
// the mod make. The bodies of the named ones are empty; the mod's mixins route these calls to its
// renderer. The freely named ones call GL11 and GL13 as the game's do, and the mod's GL mixins take them.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class C_37925375 {
    public static void m_10221654(int mask) {
    }

    public static void m_36201038(float x, float y, float z) {
    }

    public static void m_55305366() {
    }

    public static void m_23590488() {
    }

    public static void m_51248307(float angle, float x, float y, float z) {
    }

    public static void m_52628043(int list) {
    }

    public static void m_62426402() {
    }

    public static void m_21251773() {
    }

    public static void m_20466433(int texture) {
    }

    public static void m_22122865(int x, int y, int width, int height) {
    }

    public static void m_61633217(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void m_94091499(boolean flag) {
    }

    public static void m_76931806(int mode) {
    }

    public static void m_89802155() {
    }

    public static void m_80062613(double left, double right, double bottom, double top, double zNear, double zFar) {
    }

    public static void m_33736929() {
    }

    public static void m_52015173() {
    }

    public static void m_04437956() {
    }

    public static void m_58735801() {
    }

    public static void m_34926523() {
    }

    public static void m_65692258() {
    }

    public static void m_65380947(int func, float ref) {
    }

    public static void m_72824863() {
    }

    public static void m_94088189() {
    }

    public static void m_12614319(int srcFactor, int dstFactor) {
    }

    public static void m_55656894(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
    }

    public static void m_60522809() {
    }

    public static void m_64365553(float red, float green, float blue, float alpha) {
    }

    public static void m_38257475(float red, float green, float blue) {
    }

    public static void m_50954362(float red, float green, float blue, float alpha) {
    }

    public static void m_36537441(double depth) {
    }

    public static void m_31619385() {
    }

    public static void m_95177463() {
    }

    public static void m_10475227(int mode) {
    }

    public static void m_46595713() {
    }

    /**
     * Each freely named call reaches GL every time; the game's GlStateManager compares with its
     * cached state first and skips a call that would change nothing, and this class keeps no such
     * cache.
     */
    public static void setActiveTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void setFog(int mode) {
        GL11.glFogi(GL11.GL_FOG_MODE, mode);
    }

    public static void setFogStart(float start) {
        GL11.glFogf(GL11.GL_FOG_START, start);
    }

    public static void setFogEnd(float end) {
        GL11.glFogf(GL11.GL_FOG_END, end);
    }
}
