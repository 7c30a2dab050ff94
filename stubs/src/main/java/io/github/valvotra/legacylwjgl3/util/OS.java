// Stand-in for the OS enum of the LWJGL2-on-LWJGL3 compatibility layer: the platform this JVM runs on.
package io.github.valvotra.legacylwjgl3.util;

public enum OS {
    LINUX, OSX, WINDOWS, UNKNOWN;

    public static OS current() {
        String name = System.getProperty("os.name").toLowerCase();
        if (name.contains("win")) {
            return WINDOWS;
        }
        if (name.contains("mac")) {
            return OSX;
        }
        return name.contains("linux") ? LINUX : UNKNOWN;
    }
}
