package gg.quavitia.graphite

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The README's run in a process of its own: the loader starts the game in [dir] with [args], under
 * the system [properties]; its output, once it ends (three minutes at most).
 */
object GameRun {
    fun run(dir: File, vararg args: String, properties: Map<String, String> = emptyMap()): String {
        val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path")) +
            properties.map { (key, value) -> "-D$key=$value" } + "net.fabricmc.loader.impl.launch.Launcher" + args
        val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(180, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        return output.get()
    }
}
