// Stand-in for the game's GuiIngame (Minecraft 1.8.9): m_94668477 renders the in-game overlay (HUD).
// There is no HUD content here; the body is empty.
package net.minecraft.unmapped;

public class C_97866173 {
    public void m_94668477(float partialTicks) {
    }
}
