// Stand-in for the game's GuiMainMenu (Minecraft 1.8.9): the title screen, drawn as a background
// with two gradient fills over it; its init makes the 256x256 texture the game renders the
// background into. The mod replaces the background, drops the fills and frees that texture.
package net.minecraft.unmapped;

public class C_95462098 extends C_85740840 {
    private C_22168528 f_68299424;

    @Override
    public void m_47002234() {
        int texture = C_88095733.m_92095050();
        C_88095733.m_61203225(texture, 0, 256, 256);
        this.f_68299424 = this.f_78495264.m_65924382().getDynamicTextureLocation("background", texture);
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float partialTicks) {
        this.m_31936294(mouseX, mouseY, partialTicks);
        this.m_58083806(0, 0, this.width, this.height, 0x80FFFFFF, 0x00FFFFFF);
        this.m_58083806(0, 0, this.width, this.height, 0, 0x80000000);
    }

    private void m_31936294(int mouseX, int mouseY, float partialTicks) {
    }
}
