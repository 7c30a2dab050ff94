// Stand-in for the game's ChatComponentStyle (Minecraft 1.8.9): the base of chat components, with a
// style and sibling components. The mod replaces m_42269114.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public abstract class C_34533977 implements C_95231345 {
    private final List<C_95231345> siblings = new ArrayList<>();
    private final ChatStyle style = new ChatStyle();

    @Override
    public final String m_42269114() {
        return this.m_88189027();
    }

    @Override
    public ChatStyle m_07293437() {
        return this.style;
    }

    @Override
    public List<C_95231345> m_45452323() {
        return this.siblings;
    }
}
