/*
 * Checks from inside the launched game that the mod's entrypoint reports the version in its
 * bundled mod metadata.
 */
package gg.quavitia.graphite

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(InGame::class)
class GraphiteStartTest {
    @Test
    fun entrypointRanWithTheVersionOfTheModJson() {
        val json = javaClass.getResourceAsStream("/fabric.mod.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }

        // The loader's name shows the entrypoint class came from the game's class loader, not
        // JUnit's.
        assertEquals("game", Graphite::class.java.classLoader.name)
        assertEquals(json["version"].asString, Graphite.version)
    }
}
