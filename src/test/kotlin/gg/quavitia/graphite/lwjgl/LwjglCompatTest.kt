/*
 * Tests of the LWJGL 2 style API that the game calls while the window actually runs on SDL. They
 * cover GL20 overload signatures by reflection, the clipboard through C_85740840's static calls,
 * text input following screen changes, window size reaching the game, and dropped files reaching
 * the open screen. Window changes are made through SDLVideo or SDLEvents and become visible to the
 * game only after Game.frames or Display.update runs.
 */
package gg.quavitia.graphite.lwjgl

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.InGame
import net.minecraft.unmapped.C_85740840
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.Display
import org.lwjgl.opengl.GL20
import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDLKeyboard
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.sdl.SDL_Event
import org.lwjgl.system.MemoryStack
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.file.Path

@ExtendWith(InGame::class)
class LwjglCompatTest {
    @Test
    fun gl20HasTheLwjgl2OverloadsAsPublicStatics() {
        // Short names for the parameter types; getDeclaredMethod throws if the exact signature is
        // missing, which fails the test before the modifier check.
        val i = Int::class.java
        val z = Boolean::class.java
        val ib = IntBuffer::class.java
        val fb = FloatBuffer::class.java
        listOf(
            "glShaderSource" to listOf(i, ByteBuffer::class.java),
            "glUniform1" to listOf(i, ib), "glUniform1" to listOf(i, fb), "glUniform2" to listOf(i, fb),
            "glUniform2" to listOf(i, ib), "glUniform3" to listOf(i, ib), "glUniform3" to listOf(i, fb),
            "glUniform4" to listOf(i, ib), "glUniform4" to listOf(i, fb), "glUniformMatrix2" to listOf(i, z, fb),
            "glUniformMatrix3" to listOf(i, z, fb), "glUniformMatrix4" to listOf(i, z, fb),
        ).forEach { (name, params) ->
            val modifiers = GL20::class.java.getDeclaredMethod(name, *params.toTypedArray()).modifiers
            assertTrue(Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers), name)
        }
    }

    @Test
    fun clipboardTextSetThroughTheScreenReadsBack() {
        Game.minecraft

        C_85740840.m_80874759("graphite clipboard")
        assertEquals("graphite clipboard", C_85740840.m_38845775())
    }

    @Test
    fun openingAScreenActivatesTextInputAndClosingItDeactivates() {
        val minecraft = Game.minecraft

        minecraft.m_52715402(C_85740840())
        // Text input follows the open screen: it is on while a screen is set and off once the
        // screen is set to null.
        assertTrue(SDLKeyboard.SDL_TextInputActive(Display.getHandle()))
        minecraft.m_52715402(null)
        assertFalse(SDLKeyboard.SDL_TextInputActive(Display.getHandle()))
    }

    @Test
    fun windowResizeGivesTheGameTheLiveSizeAndAtLeast1x1() {
        val minecraft = Game.minecraft
        val window = Display.getHandle()

        // The game's fullscreen flag counts only on Windows: here the resize check still runs.
        minecraft.m_81815981()
        // After the sync and one frame, the game's two size fields hold 640 and 360.
        SDLVideo.SDL_SetWindowSize(window, 640, 360)
        SDLVideo.SDL_SyncWindow(window)
        Game.frames(1)
        assertEquals(640 to 360, minecraft.f_31800787 to minecraft.f_74192110)

        // Toggling fullscreen takes the live window size, a zero size as 1x1.
        val width = Display::class.java.getDeclaredField("width").apply { isAccessible = true }
        // Only the stored width is zeroed; m_81815981 then reports width 1 while the height stays
        // 360.
        width.setInt(null, 0)
        minecraft.m_81815981()
        assertEquals(1 to 360, minecraft.f_31800787 to minecraft.f_74192110)

        // The usual 854 x 480 size is restored here, and the frame that follows must show it.
        SDLVideo.SDL_SetWindowSize(window, 854, 480)
        SDLVideo.SDL_SyncWindow(window)
        Game.frames(1)
        assertEquals(854 to 480, minecraft.f_31800787 to minecraft.f_74192110)
    }

    @Test
    fun filesDroppedOnTheWindowReachTheOpenScreen() {
        val minecraft = Game.minecraft
        val screen = DropScreen()

        // No screen is open for this drop; DropScreen fails on a second delivery, so both files
        // below must arrive together in one call.
        drop("/tmp/ignored.png") // no screen open: nothing receives it
        minecraft.m_52715402(screen)
        drop("/tmp/a.png", "/tmp/b.zip")
        minecraft.m_52715402(null)
        assertEquals(listOf(Path.of("/tmp/a.png"), Path.of("/tmp/b.zip")), screen.files)
    }

    /**
     * One stack event is reused for every file, since each push copies it into SDL's queue.
     * Display.update runs inside the use block, so the UTF-8 paths on the stack are still alive
     * when the events are read.
     */
    private fun drop(vararg files: String) = MemoryStack.stackPush().use { stack ->
        val event = SDL_Event.calloc(stack)
        files.forEach {
            event.drop().type(SDLEvents.SDL_EVENT_DROP_FILE).data(stack.UTF8(it))
            assertTrue(SDLEvents.SDL_PushEvent(event))
        }
        Display.update()
    }

    class DropScreen : C_85740840() {
        var files: List<Path>? = null

        fun onFileDrop(files: List<Path>) {
            // A second call fails here, so the two dropped files must come in a single list.
            assertNull(this.files)
            this.files = files
        }
    }
}
