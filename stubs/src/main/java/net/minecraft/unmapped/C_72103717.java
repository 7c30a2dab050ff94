// Stand-in for the game's EntityList (Minecraft 1.8.9): the registry of entity names. No entity
// types are registered here, so every lookup finds none.
package net.minecraft.unmapped;

public class C_72103717 {
    public static String m_81044490(C_42232651 entity) {
        return null;
    }
}
