// Stand-in for the game's WorldVertexBufferUploader (Minecraft 1.8.9): draws a finished buffer
// builder. The mod replaces m_56354013.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_17281583 {
    public void m_56354013(C_93396801 builder) {
        if (builder.m_34710145() > 0) {
            GL11.glDrawArrays(builder.m_06051074(), 0, builder.m_34710145());
        }
    }
}
