// Stand-in for the game's WorldRenderer (Minecraft 1.8.9), the vertex buffer builder: begin a draw
// mode and format, then write each vertex's elements in format order into a direct byte buffer
// (native order, from byte 0) and end it. The mod reads that buffer through an accessor.
package net.minecraft.unmapped;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class C_93396801 {
    private ByteBuffer byteBuffer;
    private int vertexCount;
    private int drawMode;
    private C_26773790 vertexFormat;
    private int elementIndex;

    public C_93396801(int bufferSize) {
        this.byteBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
    }

    public void m_90389466(int mode, C_26773790 format) {
        this.drawMode = mode;
        this.vertexFormat = format;
        this.vertexCount = 0;
        this.elementIndex = 0;
        this.ensureCapacity();
    }

    public C_93396801 m_07150154(double x, double y, double z) {
        return this.put(x, y, z);
    }

    public C_93396801 m_37170459(double u, double v) {
        return this.put(u, v);
    }

    public C_93396801 m_78017585(int red, int green, int blue, int alpha) {
        return this.put(red, green, blue, alpha);
    }

    public void m_27858740() {
        this.vertexCount++;
        this.elementIndex = 0;
        this.ensureCapacity();
    }

    public int m_34710145() {
        return this.vertexCount;
    }

    public C_26773790 m_94117291() {
        return this.vertexFormat;
    }

    public int m_06051074() {
        return this.drawMode;
    }

    /**
     * The vertices written since begin.
     */
    public ByteBuffer getByteBuffer() {
        return this.byteBuffer.slice(0, this.vertexCount * this.vertexFormat.m_87337626()).order(ByteOrder.nativeOrder());
    }

    /**
     * Writes the values into the vertex's next element (padding skipped), each as the element's type.
     */
    private C_93396801 put(double... values) {
        while (this.vertexFormat.m_64127536().get(this.elementIndex).m_75237303() == C_28271920.C_83569783.f_08309305) {
            this.elementIndex++;
        }
        C_28271920 element = this.vertexFormat.m_64127536().get(this.elementIndex);
        int offset = this.vertexCount * this.vertexFormat.m_87337626() + this.vertexFormat.m_06243885(this.elementIndex);
        for (int i = 0; i < values.length; i++) {
            switch (element.m_49920987()) {
                case f_74826271 -> this.byteBuffer.putFloat(offset + i * 4, (float) values[i]);
                case f_58133493 -> this.byteBuffer.putInt(offset + i * 4, (int) values[i]);
                case f_93250315, f_82584333 -> this.byteBuffer.putShort(offset + i * 2, (short) values[i]);
                case f_51876560, f_45355406 -> this.byteBuffer.put(offset + i, (byte) values[i]);
            }
        }
        this.elementIndex++;
        return this;
    }

    /**
     * Grows the buffer, keeping its contents, so that one more vertex fits.
     */
    private void ensureCapacity() {
        int needed = (this.vertexCount + 1) * this.vertexFormat.m_87337626();
        if (needed > this.byteBuffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(needed, this.byteBuffer.capacity() * 2)).order(ByteOrder.nativeOrder());
            grown.put(0, this.byteBuffer, 0, this.byteBuffer.capacity());
            this.byteBuffer = grown;
        }
    }
}
