// Stand-in for the game's VertexBuffer (Minecraft 1.8.9): a GL vertex buffer of one vertex format.
// Nothing is uploaded here, so it holds no vertices.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_54305154 {
    private int count;

    public C_54305154(C_26773790 vertexFormat) {
    }

    public void m_74445395(int mode) {
        GL11.glDrawArrays(mode, 0, this.count);
    }
}
