// Stand-in for the game's TextureManager (Minecraft 1.8.9): one GL texture id per resource location,
// made on first bind. No image data is loaded; the game has no resources here.
package net.minecraft.unmapped;

import java.util.HashMap;
import java.util.Map;

public class C_82920792 {
    private final Map<C_22168528, Integer> textures = new HashMap<>();

    public void m_69671809(C_22168528 location) {
        Integer id = this.textures.get(location);
        if (id == null) {
            id = C_88095733.m_92095050();
            this.textures.put(location, id);
        }
        C_88095733.m_95833410(id);
    }

    public void m_85604610(C_22168528 location) {
        Integer id = this.textures.remove(location);
        if (id != null) {
            C_88095733.m_63913887(id);
        }
    }
}
