/*
 * Fabric client entry point: at client start it reads the friendly version string of the loaded
 * "graphite" mod container. It exposes that version and a shared logger as static members for Java
 * callers.
 */
package gg.quavitia.graphite

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

@Suppress("unused")
class Graphite : ClientModInitializer {

    override fun onInitializeClient() {
        // orElseThrow fails client initialization if no "graphite" container is loaded, and
        // version keeps its initial value until this runs.
        version = FabricLoader.getInstance().getModContainer("graphite").orElseThrow().metadata.version.friendlyString
    }

    companion object {
        @JvmField
        val LOGGER: Logger = LogManager.getLogger("Graphite/Mc")

        @JvmStatic
        var version: String = ""
            private set

    }
}
