// Stand-in for the game's GuiMainMenu (Minecraft 1.8.9): the title screen, drawn as a background
// with two gradient fills over it. The mod replaces the background and drops the fills.
package net.minecraft.unmapped;

public class C_95462098 extends C_85740840 {
    private C_22168528 f_68299424;

    @Override
    public void m_47002234() {
        this.f_68299424 = new C_22168528("background");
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
