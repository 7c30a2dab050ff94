/*
 * Checks that creating the game window also brings Vulkan up on it, with a swapchain sized to the
 * window in pixels.
 */
package gg.quavitia.graphite

import net.prismclient.vulkan.api.types.enum_.PhysicalDeviceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.Display
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.system.MemoryStack

@ExtendWith(InGame::class)
class StartupTest {
    @Test
    fun creatingTheGameWindowBringsVulkanUpOnIt() {
        Game.minecraft

        // The run expects the selected physical device to be of the CPU type.
        assertEquals(PhysicalDeviceType.Cpu, GraphiteVK.physicalDevice.properties.type)
        MemoryStack.stackPush().use { stack ->
            val width = stack.mallocInt(1)
            val height = stack.mallocInt(1)
            // Size in pixels rather than window units, since the swapchain extent is in pixels and
            // the two can differ on high-density displays.
            SDLVideo.SDL_GetWindowSizeInPixels(Display.getHandle(), width, height)
            assertEquals(width[0], GraphiteInterop.swapchainWidth())
            assertEquals(height[0], GraphiteInterop.swapchainHeight())
        }
    }
}
