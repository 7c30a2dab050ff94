// Stand-in for the mod loader's record of one mod read from its fabric.mod.json.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.util.List;

public record LoadedMod(String id, String version, List<String> clientEntrypoints, List<String> mixinConfigs)
        implements ModContainer, ModMetadata {
    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public Version getVersion() {
        return () -> version;
    }
}
