package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import net.minecraft.unmapped.C_85740840
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import java.nio.ByteBuffer

/**
 * What the window shows: the game shows a screen for one pass of its loop; the screen runs [draw]
 * when the game draws it, then the mod copies the frame's colour image out (ImageUtil), the way the
 * game reads its own frame back.
 */
object Window {
    class Pixels(val width: Int, val height: Int, private val data: ByteBuffer, private val bgra: Boolean) {
        /** 0xRRGGBB of the pixel at (x, y), from the top left. */
        fun rgb(x: Int, y: Int): Int {
            val i = (y * width + x) * 4
            val (r, b) = if (bgra) data[i + 2] to data[i] else data[i] to data[i + 2]
            return (r.toInt() and 0xFF shl 16) or (data[i + 1].toInt() and 0xFF shl 8) or (b.toInt() and 0xFF)
        }

        /** How many pixels have this colour. */
        fun count(rgb: Int) = (0 until width * height).count { rgb(it % width, it / width) == rgb }
    }

    fun capture(draw: () -> Unit = {}): Pixels {
        var image: GraphiteImage? = null
        Game.minecraft.m_52715402(object : C_85740840() {
            override fun m_93956703(mouseX: Int, mouseY: Int, partialTicks: Float) {
                draw()
                image = GraphiteImage.Builder(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight())
                    .setFormat(GraphiteInterop.swapchainColorFormat()).createVulkanImage()
                    .also { check(ImageUtil.copyMainColorTo(it)) }
            }
        })
        try {
            Game.frames(1)
        } finally {
            Game.minecraft.m_52715402(null)
        }
        val copy = checkNotNull(image) { "the pass recorded no frame" }
        FrameManager.frameTimeline.waitFor(FrameManager.lastSubmittedFrameTimelineValue(), Long.MAX_VALUE)
        val data = ByteBuffer.allocateDirect(copy.width * copy.height * 4)
        ImageUtil.downloadTexture(copy, MemoryUtil.memAddress(data))
        copy.close()
        return Pixels(copy.width, copy.height, data, copy.format == VK_FORMAT_B8G8R8A8_UNORM)
    }
}
