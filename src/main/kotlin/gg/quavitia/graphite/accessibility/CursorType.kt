package gg.quavitia.graphite.accessibility

import org.lwjgl.sdl.SDLMouse

/**
 * Every cursor is created when the enum is first used, so SDL video must already be initialized by
 * then.
 */
enum class CursorType(val cursorId: Long) {
    HAND(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_POINTER)),
    IBEAM(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_TEXT)),
    RESIZEY(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_NS_RESIZE)),
    RESIZEX(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_EW_RESIZE)),
    ARROW(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_DEFAULT));

}
