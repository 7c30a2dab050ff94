// Stand-in for the mod loader's public API: the mods the loader stand-in found on the classpath.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.ModLoader;

import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return ModLoader.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);
}
