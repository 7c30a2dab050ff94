// Stand-in for the LWJGL2 Display of the LWJGL2-on-LWJGL3 compatibility layer: one real SDL3 window
// created with Vulkan support through LWJGL's SDL binding. getHandle() is that SDL_Window*.
package org.lwjgl.opengl;

import io.github.valvotra.legacylwjgl3.LegacyLWJGL3ScreenEx;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.system.MemoryStack;

import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLEvents.*;
import static org.lwjgl.sdl.SDLInit.*;
import static org.lwjgl.sdl.SDLKeyboard.SDL_StartTextInput;
import static org.lwjgl.sdl.SDLKeyboard.SDL_StopTextInput;
import static org.lwjgl.sdl.SDLVideo.*;

public final class Display {
    private static long window;
    private static int width = 854;
    private static int height = 480;
    private static boolean resized;
    private static boolean closeRequested;

    private Display() {
    }

    public static void create(PixelFormat pixelFormat) {
        // The pixelFormat argument is ignored, unlike LWJGL2, which chooses the GL context's
        // format from it; no GL context is made here, and failures throw IllegalStateException
        // rather than LWJGLException.
        if (!SDL_Init(SDL_INIT_VIDEO)) {
            throw new IllegalStateException("SDL_Init failed: " + SDL_GetError());
        }
        window = SDL_CreateWindow("Minecraft 1.8.9", width, height, SDL_WINDOW_VULKAN | SDL_WINDOW_RESIZABLE);
        if (window == 0L) {
            throw new IllegalStateException("SDL_CreateWindow failed: " + SDL_GetError());
        }
    }

    /**
     * Pumps the window's events; wasResized reports whether this call saw the window change size.
     * The files dropped on the window go to the open screen together.
     */
    public static void update() {
        // Unlike LWJGL2's update, this does not swap buffers; it only reads events.
        resized = false;
        List<Path> dropped = new ArrayList<>();
        try (SDL_Event event = SDL_Event.malloc()) {
            while (SDL_PollEvent(event)) {
                switch (event.type()) {
                    case SDL_EVENT_WINDOW_RESIZED, SDL_EVENT_WINDOW_PIXEL_SIZE_CHANGED -> resized = true;
                    case SDL_EVENT_QUIT, SDL_EVENT_WINDOW_CLOSE_REQUESTED -> closeRequested = true;
                    case SDL_EVENT_DROP_FILE -> dropped.add(Path.of(event.drop().dataString()));
                    default -> {
                    }
                }
            }
        }
        if (!dropped.isEmpty()) {
            LegacyLWJGL3ScreenEx.handleFileDrop(dropped);
        }
        if (resized) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                SDL_GetWindowSize(window, w, h);
                width = w.get(0);
                height = h.get(0);
            }
        }
    }

    public static long getHandle() {
        return window;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean wasResized() {
        return resized;
    }

    public static boolean isCloseRequested() {
        // Stays true once set, where LWJGL2 clears the flag when it is read.
        return closeRequested;
    }

    public static void setTextInputActive(boolean active) {
        if (active) {
            SDL_StartTextInput(window);
        } else {
            SDL_StopTextInput(window);
        }
    }

    public static void destroy() {
        SDL_DestroyWindow(window);
        window = 0L;
        SDL_Quit();
    }
}
