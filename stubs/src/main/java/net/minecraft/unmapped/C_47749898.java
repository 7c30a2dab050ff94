// Stand-in for the game's HoverEvent (Minecraft 1.8.9): an action and the text it shows.
package net.minecraft.unmapped;

public class C_47749898 {
    public final C_56863378 action;
    public final C_95231345 value;

    public C_47749898(C_56863378 action, C_95231345 value) {
        this.action = action;
        this.value = value;
    }

    // Stand-in for HoverEvent.Action; only the constant the mod uses (SHOW_ENTITY).
    public enum C_56863378 {
        f_64512803
    }
}
