/*
 * Picks one SDL cursor per frame. beginFrame resets it to ARROW, the last request before endFrame
 * wins, and endFrame applies it.
 */
package gg.quavitia.graphite.accessibility

import org.lwjgl.sdl.SDLMouse

object Cursor {

    private var cursorType: CursorType = CursorType.ARROW

    @JvmStatic
    fun beginFrame() {
        // Reset the cursor every frame
        cursorType = CursorType.ARROW
    }

    @JvmStatic
    fun endFrame() {
        SDLMouse.SDL_SetCursor(cursorType.cursorId)
    }

    @JvmStatic
    fun request(type: CursorType) {
        cursorType = type
    }
}
