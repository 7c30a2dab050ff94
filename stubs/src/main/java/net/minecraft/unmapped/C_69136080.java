// Stand-in for the game's ChatComponentText (Minecraft 1.8.9): a chat component holding plain text.
package net.minecraft.unmapped;

public class C_69136080 extends C_34533977 {
    private final String text;

    public C_69136080(String text) {
        this.text = text;
    }

    @Override
    public String m_88189027() {
        return this.text;
    }
}
