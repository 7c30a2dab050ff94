package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GameRun
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PipelineCacheStoreTest {
    @Test
    fun aRunLeavesItsPipelineCacheForTheNextStart(@TempDir dir: File) {
        val cache = File(dir, "graphite/pipeline_cache.bin")
        assertFalse(cache.exists())

        GameRun.run(dir, "--frames", "3")
        val written = cache.readBytes()
        // The driver's cache data opens with its header: 32 bytes long, header version one.
        val header = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(32, 1), listOf(header.getInt(0), header.getInt(4)))

        // The next start takes the file as its cache's initial data; a run that builds no pipeline
        // writes back what it started from.
        val output = GameRun.run(dir, "--frames", "0")
        assertFalse(output.contains("Failed to"), output)
        assertArrayEquals(written, cache.readBytes())
    }
}
