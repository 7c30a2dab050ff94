// Stand-in for the game's EntityRenderer (Minecraft 1.8.9): m_63866511 renders the world for a frame.
// There is no world content here; the body is empty.
package net.minecraft.unmapped;

public class C_03140863 {
    public void m_63866511(float partialTicks, long finishTimeNano) {
    }
}
