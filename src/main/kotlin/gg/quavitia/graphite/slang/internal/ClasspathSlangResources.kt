package gg.quavitia.graphite.slang.internal

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Bundled `.slang` sources extracted from the classpath into a temporary directory,
 * exposed as a shader search path.
 */
internal object ClasspathSlangResources {

    private const val SHADER_RESOURCE_ROOT = "/assets/graphite/shaders"

    /**
     * Extraction runs at most once per process, on first use; concurrent first callers block until
     * it finishes.
     */
    private val extractedShaderPath: Path by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val target = Paths.get(
            System.getProperty("java.io.tmpdir"),
            "graphite-slang", "shaders",
        )
        // Only .slang files under basic/ and common/ are copied.
        ResourceExtractor.extractTree(SHADER_RESOURCE_ROOT, target) { relative ->
            relative.endsWith(".slang") &&
                (relative.startsWith("basic/") || relative.startsWith("common/"))
        }
        target
    }

    fun shaderSearchPath(): String = extractedShaderPath.toString()
}
