// Stand-in for the mod loader's client entrypoint interface: the loader stand-in
// (net.fabricmc.loader.impl.launch.Launcher) calls it for each "client" entrypoint a mod names.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
