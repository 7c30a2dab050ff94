// Stand-in for the mod loader's implementation: finds every fabric.mod.json on the classpath and keeps
// each mod's id, version, client entrypoints and mixin configs.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModLoader implements FabricLoader {
    public static final ModLoader INSTANCE = new ModLoader();

    private final Map<String, LoadedMod> mods = new LinkedHashMap<>();

    private ModLoader() {
    }

    public void load(ClassLoader classLoader) throws IOException {
        Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                LoadedMod mod = new LoadedMod(json.get("id").getAsString(), json.get("version").getAsString(),
                        strings(entrypoints.get("client")), strings(json.get("mixins")));
                mods.put(mod.id(), mod);
            }
        }
    }

    /**
     * Each entry here is read as a plain string; Fabric Loader also accepts objects in these
     * arrays (an entrypoint with value and adapter, a mixin config with config and environment),
     * and getAsString throws on those here.
     */
    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            array.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    public Collection<LoadedMod> getMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
