// Stand-in for the game's VertexBuffer (Minecraft 1.8.9): a GL vertex buffer of one vertex format,
// filled from a built vertex stream and drawn whole. The GL calls are the game's; there is no GL
// context, so they run only where no mixin replaces them.
package net.minecraft.unmapped;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

public class C_54305154 {
    private final C_26773790 vertexFormat;
    private int count;

    public C_54305154(C_26773790 vertexFormat) {
        this.vertexFormat = vertexFormat;
    }

    public void bufferData(ByteBuffer data) {
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        this.count = data.limit() / this.vertexFormat.m_87337626();
    }

    public void m_74445395(int mode) {
        GL11.glDrawArrays(mode, 0, this.count);
    }
}
