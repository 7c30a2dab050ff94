// Stand-in for the mod loader's launcher (the program's main class): reads every mod's fabric.mod.json,
// applies the mods' mixin configs with Mixin, calls their client entrypoints inside the game class loader,
// then runs the game's main class there.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.LoadedMod;
import net.fabricmc.loader.impl.ModLoader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.stream.Collectors;

public final class Launcher {
    private static final Logger LOGGER = LogManager.getLogger("Loader");
    private static final String GAME_MAIN = "net.minecraft.client.main.Main";

    private static ClassLoader gameLoader;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = start();
        try {
            Class.forName(GAME_MAIN, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Loads the mods, applies their mixin configs and calls their client entrypoints, once; returns the game class loader. */
    public static synchronized ClassLoader start() throws IOException, ReflectiveOperationException {
        if (gameLoader != null) {
            return gameLoader;
        }
        ClassLoader parent = Launcher.class.getClassLoader();
        ModLoader.INSTANCE.load(parent);
        LOGGER.info("Loading {} mods: {}", ModLoader.INSTANCE.getMods().size(), ModLoader.INSTANCE.getMods().stream()
                .map(mod -> mod.id() + " " + mod.version()).collect(Collectors.joining(", ")));

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (LoadedMod mod : ModLoader.INSTANCE.getMods()) {
            mod.mixinConfigs().forEach(Mixins::addConfiguration);
        }
        MixinLaunchService service = (MixinLaunchService) MixinService.getService();
        GameClassLoader loader = new GameClassLoader(parent, service.startTransformer());
        service.gameLoader = loader;
        gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        for (LoadedMod mod : ModLoader.INSTANCE.getMods()) {
            for (String entrypoint : mod.clientEntrypoints()) {
                ((ClientModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        return loader;
    }
}
