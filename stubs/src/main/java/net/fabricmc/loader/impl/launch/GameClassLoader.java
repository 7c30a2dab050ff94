// Stand-in for the mod loader's game class loader: loads the game, the mods and LWJGL itself, child-first
// over the classpath, and passes each class's bytes through Mixin before defining it. The JDK, the loader
// and the libraries it shares with the game come from the parent.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
            "java.", "net.fabricmc.", "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.",
            "com.google.common.", "org.apache.logging.log4j.", "org.slf4j.", "kotlin.", "org.junit.", "org.opentest4j."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = parentFirst(name) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                // Classes of the JDK's own modules (jrt:) stay with the parent too.
                c = url == null || url.getProtocol().equals("jrt") ? getParent().loadClass(name) : define(name, url);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
