// Stand-in for the game's GuiUtilRenderComponents (Minecraft 1.8.9): splits chat text into lines that
// fit a width. There are no font metrics here, so the text stays one line.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_76333330 {
    public static List<C_95231345> m_07783905(C_95231345 text, int width, C_23014920 font, boolean trimSpace, boolean forceColor) {
        List<C_95231345> lines = new ArrayList<>();
        lines.add(text);
        return lines;
    }
}
