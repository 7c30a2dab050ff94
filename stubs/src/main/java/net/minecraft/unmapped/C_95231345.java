// Stand-in for the game's IChatComponent (Minecraft 1.8.9): a piece of chat text with a style and
// sibling components.
package net.minecraft.unmapped;

import java.util.List;

public interface C_95231345 {
    String m_42269114();

    ChatStyle m_07293437();

    String m_88189027();

    List<C_95231345> m_45452323();
}
