// Stand-in for the LWJGL2 PixelFormat of the LWJGL2-on-LWJGL3 compatibility layer: the game passes
// one to Display.create. A Vulkan window has no GL pixel format, so it carries nothing.
package org.lwjgl.opengl;

public class PixelFormat {
}
