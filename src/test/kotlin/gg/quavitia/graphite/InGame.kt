package gg.quavitia.graphite

import net.fabricmc.loader.impl.launch.Launcher
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.InvocationInterceptor
import org.junit.jupiter.api.extension.ReflectiveInvocationContext
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Runs each test method inside the launched game. The loader stand-in starts once per JVM (mixins and
 * client entrypoints, not the game loop); the method then runs on an instance of the same test class
 * loaded through the game class loader, so the test body sees the mixed-in game classes.
 */
class InGame : InvocationInterceptor {
    override fun interceptTestMethod(
        invocation: InvocationInterceptor.Invocation<Void>,
        invocationContext: ReflectiveInvocationContext<Method>,
        extensionContext: ExtensionContext,
    ) {
        invocation.skip()
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        try {
            val testClass = Class.forName(invocationContext.targetClass.name, true, Launcher.start())
            val method = testClass.getDeclaredMethod(invocationContext.executable.name)
            method.isAccessible = true
            method.invoke(testClass.getDeclaredConstructor().newInstance())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        } finally {
            // Launcher.start() hands the thread to the game class loader; JUnit gets its own back.
            thread.contextClassLoader = previous
        }
    }
}
