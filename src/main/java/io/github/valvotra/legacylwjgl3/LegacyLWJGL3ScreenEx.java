/*
 * Lets screens react to files dropped onto the window. The static handler finds the open screen
 * and passes it the paths; onFileDrop ignores them unless a screen overrides it.
 */
package io.github.valvotra.legacylwjgl3;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85740840;

public interface LegacyLWJGL3ScreenEx {
    default void onFileDrop(List<Path> files) {
    }

    // Forwards dropped files to the currently open screen, if any.
    static void handleFileDrop(List<Path> files) {
        C_85740840 screen = Minecraft.m_20213497().f_70816363;
        // With no screen open, the dropped files are discarded.
        if (screen != null) {
            ((LegacyLWJGL3ScreenEx) screen).onFileDrop(files);
        }
    }
}
