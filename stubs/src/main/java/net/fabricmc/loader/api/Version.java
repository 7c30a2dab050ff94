// Stand-in for the mod loader's mod version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
