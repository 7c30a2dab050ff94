// Stand-in for the game's ChatStyle (Minecraft 1.8.9), which the mod reaches only as the return type
// of C_95231345.m_07293437; the mod never names it, so the name here is free. No style set: no codes.
package net.minecraft.unmapped;

public class ChatStyle {
    public String m_14407900() {
        return "";
    }
}
