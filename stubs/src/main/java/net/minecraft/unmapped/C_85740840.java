// Stand-in for the game's GuiScreen (Minecraft 1.8.9), with the one method of its superclass Gui the
// mod targets (m_58083806, a gradient fill). Drawing is left to the mod; the bodies are empty.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

public class C_85740840 {
    protected Minecraft f_78495264;
    protected int width;
    protected int height;

    /**
     * Called when the game shows this screen: keeps the game and the size, then sets the screen up.
     */
    public void setWorldAndResolution(Minecraft mc, int width, int height) {
        this.f_78495264 = mc;
        this.width = width;
        this.height = height;
        this.m_47002234();
    }

    public void m_47002234() {
    }

    public void m_93956703(int mouseX, int mouseY, float partialTicks) {
    }

    public void m_35226578(int tint) {
    }

    protected void m_58083806(int left, int top, int right, int bottom, int startColor, int endColor) {
    }

    public static String m_38845775() {
        return "";
    }

    public static void m_80874759(String text) {
    }
}
