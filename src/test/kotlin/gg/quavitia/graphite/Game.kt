package gg.quavitia.graphite

import net.minecraft.client.Minecraft

/**
 * Plays the game's part for tests run inside the launched game: one game window for the whole run,
 * created the way the game creates it, and passes of the game loop on demand.
 */
object Game {
    val minecraft: Minecraft by lazy {
        Minecraft(0).also { call(it, "startGame") }
    }

    fun frames(count: Int) = repeat(count) { call(minecraft, "m_97212553") }

    private fun call(target: Minecraft, name: String) {
        val method = Minecraft::class.java.getDeclaredMethod(name)
        method.isAccessible = true
        try {
            method.invoke(target)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }
}
