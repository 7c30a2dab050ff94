// Stand-in for the game's TileEntitySignRenderer (Minecraft 1.8.9): sets the sign's normal, then
// wraps each line to the sign's width and formats its first part for drawing. The font drawing is
// the game's content and is left out.
package net.minecraft.unmapped;

import java.util.List;

import org.lwjgl.opengl.GL11;

public class C_64763561 {
    private final C_23014920 font = new C_23014920();

    public void m_07188493(C_22460678 sign, double x, double y, double z, float partialTicks, int destroyStage) {
        GL11.glNormal3f(0.0F, 0.0F, -0.010416667F);
        for (C_95231345 line : sign.signText) {
            if (line != null) {
                List<C_95231345> parts = C_76333330.m_07783905(line, 90, this.font, false, true);
                String text = parts.isEmpty() ? "" : parts.get(0).m_42269114();
                // The game draws text here with the font, centred on the sign.
            }
        }
    }
}
