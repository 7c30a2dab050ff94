package gg.quavitia.graphite.utils

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GameRun
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_37925375
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * The tests' game runs with the profiler on and a spike threshold of one second (the build's test
 * settings); its report comes every five seconds.
 */
@ExtendWith(InGame::class)
class FrameProfilerTest {
    @Test
    fun aRunOfFramesIsReportedWithItsSectionsPipelineCreationsAndSpike() {
        val lines = mutableListOf<String>()
        val appender = object : AbstractAppender("profiler-test", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                lines += event.message.formattedMessage
            }
        }.also { it.start() }
        val logger = LogManager.getLogger("graphite/profiler") as Logger
        logger.addAppender(appender)
        // With a world loaded the game renders the world and then the HUD in each pass.
        Game.minecraft.loadWorld(C_34399650())
        try {
            Game.frames(2)
            // A report ends whatever window came before: the next one holds only the frames below.
            Thread.sleep(5100)
            Game.frames(3)
            lines.clear()
            // A frame that builds four pipelines (one per colour mask, new to the game) and lasts past the threshold.
            Window.capture {
                Quads.screen(64, 64) {
                    for ((red, green) in listOf(false to false, false to true, true to false, true to true)) {
                        C_37925375.m_61633217(red, green, false, false)
                        Quads.filled(0, 0, 8, 8, 0xFF0000)
                    }
                    C_37925375.m_61633217(true, true, true, true)
                }
            }
            Thread.sleep(5100)
            Game.frames(1)
        } finally {
            Game.minecraft.loadWorld(null)
            logger.removeAppender(appender)
        }

        val spike = lines.last { it.startsWith("[spike]") }
        assertTrue(Regex("""\[spike] frame (\d+)\.\dms""").find(spike)!!.groupValues[1].toInt() >= 5100, spike)
        assertTrue(Regex("""\| world [\d.]+ms \|""").containsMatchIn(spike), spike)
        assertTrue(Regex("""\| hud [\d.]+ms \|""").containsMatchIn(spike), spike)
        assertTrue(Regex("""\| pipeline\.create [\d.]+ms x4 """).containsMatchIn(spike), spike)
        assertTrue(spike.contains("| pipeline.creates 4"), spike)
        // Four frames, each with one world and one HUD section (so no ratio follows them), and four creations.
        val report = lines.single { it.contains(" fps | frame avg ") }
        assertTrue(Regex("""\| world [\d.]+ms \|""").containsMatchIn(report), report)
        assertTrue(Regex("""\| hud [\d.]+ms \|""").containsMatchIn(report), report)
        assertTrue(report.contains("| pipeline.creates 1/f"), report)
    }
}

/** The README's run, in a process of its own. */
class FrameProfilerSwitchTest {
    @Test
    fun withoutTheSwitchARunGathersNothing(@TempDir dir: File) {
        // Every frame would be a spike, were the profiler on.
        val output = GameRun.run(dir, "--frames", "3", properties = mapOf("graphite.profiler.spikeMs" to "0"))

        assertTrue(output.contains("(Graphite/RenderState) Rendering on"), output)
        assertFalse(output.contains("graphite/profiler"), output)
    }
}
