// Stand-in for the game's Framebuffer (Minecraft 1.8.9): a render target with a colour texture and
// an optional depth buffer. Every method here is replaced by a mixin; the bodies only keep the sizes.
package net.minecraft.unmapped;

public class C_06196994 {
    public int f_30707394;
    public int f_78498832;
    public int f_18064323;
    public int f_76989541;
    public boolean f_96980549;
    public int f_51909452;
    public int f_20238287;
    public int f_51232769;
    public float[] f_74402786;
    public int f_48245771;

    public C_06196994(int width, int height, boolean useDepth) {
        this.f_96980549 = useDepth;
        this.f_51909452 = -1;
        this.f_20238287 = -1;
        this.f_51232769 = -1;
        this.f_74402786 = new float[]{1.0F, 1.0F, 1.0F, 0.0F};
        this.m_30370457(width, height);
    }

    public void m_30370457(int width, int height) {
        this.m_70812120(width, height);
    }

    public void m_31065883() {
    }

    public void m_70812120(int width, int height) {
        this.f_18064323 = width;
        this.f_76989541 = height;
        this.f_30707394 = width;
        this.f_78498832 = height;
    }

    public void m_03839693(int filter) {
        this.f_48245771 = filter;
    }

    public void m_76980948() {
    }

    public void m_45321787() {
    }

    public void m_33031986(boolean setViewport) {
    }

    public void m_15841644() {
    }

    public void m_00265154(int width, int height) {
    }

    public void m_40623387(int width, int height, boolean disableBlend) {
    }

    public void m_28431709() {
    }
}
