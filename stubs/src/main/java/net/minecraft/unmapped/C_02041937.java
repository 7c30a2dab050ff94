// Stand-in for the game's GLAllocation (Minecraft 1.8.9): allocates GL display list ids.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_02041937 {
    public static int m_20884853(int range) {
        return GL11.glGenLists(range);
    }
}
