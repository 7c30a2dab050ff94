// Stand-in for the game's VertexFormatElement (Minecraft 1.8.9): one attribute of a vertex, a usage
// with a number of values of one type.
package net.minecraft.unmapped;

public class C_28271920 {
    private final C_78249581 type;
    private final C_83569783 usage;
    private final int count;

    public C_28271920(C_78249581 type, C_83569783 usage, int count) {
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public C_83569783 m_75237303() {
        return this.usage;
    }

    public C_78249581 m_49920987() {
        return this.type;
    }

    public int m_83508185() {
        return this.count;
    }

    /**
     * The element's size in bytes.
     */
    public int size() {
        return this.type.size * this.count;
    }

    // Stand-in for VertexFormatElement.EnumUsage: POSITION, NORMAL, COLOR, UV, PADDING.
    public enum C_83569783 {
        f_15466443, f_57868036, f_33471100, f_45563463, f_08309305
    }

    // Stand-in for VertexFormatElement.EnumType: FLOAT, UBYTE, BYTE, USHORT, SHORT, UINT, with their sizes.
    public enum C_78249581 {
        f_74826271(4), f_51876560(1), f_45355406(1), f_93250315(2), f_82584333(2), f_58133493(4);

        final int size;

        C_78249581(int size) {
            this.size = size;
        }
    }
}
