// Stand-in for the game's EntityList (Minecraft 1.8.9): the registry of entity names by class. No game
// entity types are registered here; an entity whose class has no name gets none.
package net.minecraft.unmapped;

import java.util.HashMap;
import java.util.Map;

public class C_72103717 {
    public static final Map<Class<?>, String> names = new HashMap<>();

    public static String m_81044490(C_42232651 entity) {
        return names.get(entity.getClass());
    }
}
