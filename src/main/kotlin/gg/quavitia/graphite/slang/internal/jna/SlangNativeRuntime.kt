/*
 * Extracts the bundled Slang native files for the current operating system into a folder under the
 * JVM temp directory, links them once and keeps the result for the process. loadCurrentPlatform
 * picks a SlangPlatform description and extracts the resource tree and aliases. It then registers
 * library folders with JNA, loads dependencies with System.load, binds the primary library through
 * JNA and collects the standard-module search paths that exist. A synchronized lazy value runs
 * this, so threads that ask at the same moment wait for one load.
 */
package gg.quavitia.graphite.slang.internal.jna

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import gg.quavitia.graphite.slang.internal.ResourceExtractor
import net.prismclient.vulkan.api.core.VulkanException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal object SlangNativeRuntime {
    private const val VERSION = "2026.5.2"
    private const val RESOURCE_ROOT = "/slang/$VERSION"

    /**
     * If loadCurrentPlatform throws, the lazy value stays uninitialized and the next access
     * retries the whole extraction and load.
     */
    private val loaded by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::loadCurrentPlatform)
    val native: SlangNative get() = loaded.native
    val standardLibrarySearchPaths: List<String> get() = loaded.standardLibrarySearchPaths

    /**
     * Pairs the bound interface with its resolved search paths, so both always come from the same
     * load.
     */
    private data class LoadedSlangNative(
        val native: SlangNative,
        val standardLibrarySearchPaths: List<String>,
    )

    /**
     * Describes one platform bundle. The id names both the resource folder and the extraction
     * folder; all other entries are paths relative to the extraction root, and each alias entry is
     * passed to ResourceExtractor.copyAlias as an alias name and its target.
     */
    private data class SlangPlatform(
        val id: String,
        val primaryLibrary: String,
        val preloadLibraries: List<String>,
        val libraryDirectories: List<String>,
        val standardLibrarySearchPaths: List<String>,
        val aliases: Map<String, String> = emptyMap(),
    )

    private fun loadCurrentPlatform(): LoadedSlangNative {
        val platform = currentPlatform()
        val directory = extract(platform)
        platform.libraryDirectories
            .map { directory.resolve(it).normalize() }
            .filter { Files.isDirectory(it) }
            .forEach {
                // Registers the folder under both library names, so JNA can look there whichever
                // name is resolved.
                NativeLibrary.addSearchPath("slang", it.toString())
                NativeLibrary.addSearchPath("slang-compiler", it.toString())
            }

        /**
         * Dependencies are loaded by absolute path, in list order and before the primary library,
         * so they are already in the process when the primary library is opened.
         */
        for (relative in platform.preloadLibraries) {
            val library = directory.resolve(relative).normalize()
            try {
                System.load(library.toString())
            } catch (ex: UnsatisfiedLinkError) {
                // Turns the link error into a VulkanException that names the file, so callers
                // handle a single exception type.
                throw VulkanException("Failed to load bundled Slang native dependency $library: ${ex.message}")
            }
        }

        val primary = directory.resolve(platform.primaryLibrary).normalize()
        val native = try {
            // Passing the full path makes JNA open that exact extracted file instead of searching
            // by library name.
            Native.load(primary.toString(), SlangNative::class.java)
        } catch (ex: UnsatisfiedLinkError) {
            throw VulkanException("Failed to load bundled Slang native library $primary: ${ex.message}")
        }
        /**
         * Folders missing from the bundle are dropped; on macOS the empty entry resolves to the
         * extraction root itself.
         */
        val searchPaths = platform.standardLibrarySearchPaths
            .map { directory.resolve(it).normalize() }
            .filter { Files.isDirectory(it) }
            .map(Path::toString)
            .distinct()
        return LoadedSlangNative(native, searchPaths)
    }

    /**
     * For example, on Linux with a temp directory of /tmp the root is
     * /tmp/graphite-slang/VERSION/linux-x86_64; the path depends only on version and platform, so
     * later runs reuse the same folder.
     */
    private fun extract(platform: SlangPlatform): Path {
        val root = Paths.get(
            System.getProperty("java.io.tmpdir"),
            "graphite-slang",
            VERSION,
            platform.id,
        )
        ResourceExtractor.extractTree("$RESOURCE_ROOT/${platform.id}", root)
        platform.aliases.forEach { (alias, target) -> ResourceExtractor.copyAlias(root, alias, target) }
        return root
    }

    private fun currentPlatform(): SlangPlatform {
        val os = System.getProperty("os.name").lowercase()
        val architecture = System.getProperty("os.arch").lowercase()
        // Only x86_64 or amd64 passes; any other architecture fails here with
        // IllegalStateException from error(), before the operating system is checked.
        if (architecture != "x86_64" && architecture != "amd64")
            error("Unsupported architecture: $architecture")

        // The branches are tested in order, and the first substring match in the lowercased
        // os.name picks the bundle.
        return when {
            os.contains("win") -> SlangPlatform(
                id = "windows-x86_64",
                primaryLibrary = "bin/slang-compiler.dll",
                preloadLibraries = listOf(
                    "bin/slang-rt.dll",
                    "bin/slang-glslang.dll",
                    "bin/slang-glsl-module.dll",
                ),
                libraryDirectories = listOf("bin"),
                standardLibrarySearchPaths = listOf(
                    "bin",
                    "bin/slang-standard-module-$VERSION",
                    "bin/slang-standard-module-$VERSION/slang",
                ),
            )

            // The primary library is opened by its fully versioned file name, and the aliases add
            // the shorter names as extra files.
            os.contains("linux") -> SlangPlatform(
                id = "linux-x86_64",
                primaryLibrary = "lib/libslang-compiler.so.0.2026.5.2",
                preloadLibraries = listOf(
                    "lib/libslang-rt.so.0",
                    "lib/libslang-glslang-2026.5.2.so",
                    "lib/libslang-glsl-module-2026.5.2.so",
                ),
                libraryDirectories = listOf("lib"),
                standardLibrarySearchPaths = listOf(
                    "bin",
                    "lib/slang-standard-module-$VERSION",
                    "lib/slang-standard-module-$VERSION/slang",
                ),
                aliases = mapOf(
                    "lib/libslang-compiler.so" to "lib/libslang-compiler.so.0.2026.5.2",
                    "lib/libslang-compiler.so.0" to "lib/libslang-compiler.so.0.2026.5.2",
                    "lib/libslang.so" to "lib/libslang-compiler.so.0.2026.5.2",
                    "lib/libslang.so.0" to "lib/libslang-compiler.so.0.2026.5.2",
                    "lib/libslang-rt.so" to "lib/libslang-rt.so.0.2026.5.2",
                    "lib/libslang-rt.so.0" to "lib/libslang-rt.so.0.2026.5.2",
                ),
            )

            // The macOS bundle keeps its libraries directly in the extraction root, so its
            // library-folder and search-path entries are empty strings that resolve to the root.
            os.contains("mac") || os.contains("darwin") -> SlangPlatform(
                id = "macos-x86_64",
                primaryLibrary = "libslang-compiler.0.2026.5.2.dylib",
                preloadLibraries = listOf(
                    "libslang-rt.0.2026.5.2.dylib",
                    "libslang-glslang-2026.5.2.dylib",
                    "libslang-glsl-module-2026.5.2.dylib",
                ),
                libraryDirectories = listOf(""),
                standardLibrarySearchPaths = listOf(""),
                aliases = mapOf(
                    "libslang-compiler.dylib" to "libslang-compiler.0.2026.5.2.dylib",
                    "libslang-compiler.0.dylib" to "libslang-compiler.0.2026.5.2.dylib",
                    "libslang-rt.dylib" to "libslang-rt.0.2026.5.2.dylib",
                    "libslang-rt.0.dylib" to "libslang-rt.0.2026.5.2.dylib",
                ),
            )

            else -> throw VulkanException("Unsupported operating system for bundled Slang natives: '$os'.")
        }
    }
}
