// Stand-in for the game's TileEntitySign (Minecraft 1.8.9): four lines of text and the line being
// edited (-1 for none).
package net.minecraft.unmapped;

public class C_22460678 {
    public final C_95231345[] signText = new C_95231345[4];
    public int f_23440166 = -1;
}
