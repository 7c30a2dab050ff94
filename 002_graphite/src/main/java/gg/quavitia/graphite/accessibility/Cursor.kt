package gg.quavitia.graphite.accessibility

import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display

object Cursor {

    private var cursorType: CursorType = CursorType.ARROW

    @JvmStatic
    fun beginFrame() {
        // Reset the cursor every frame
        cursorType = CursorType.ARROW
    }

    @JvmStatic
    fun endFrame() {
        // Applies the last cursor requested this frame. If nothing was requested, the arrow is
        // used.
        GLFW.glfwSetCursor(Display.getHandle(), cursorType.cursorId)
    }

    @JvmStatic
    fun request(type: CursorType) {
        cursorType = type
    }
}
