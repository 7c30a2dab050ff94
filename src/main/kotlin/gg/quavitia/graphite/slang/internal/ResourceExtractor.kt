/*
 * Copies resources found under a classpath root into a destination directory and keeps duplicate
 * copies of files in sync. extractTree lists entries from every directory and jar that supplies
 * the root, filters them by relative path, and rewrites only files whose size or bytes differ from
 * the bundled copy. Each write lands in a temporary file beside its target, is checked against the
 * listed size, and is then moved into place, atomically where the file system allows it. copyAlias
 * works on files that were already extracted, copying one to a second name when that name is
 * missing or its bytes differ.
 */
package gg.quavitia.graphite.slang.internal

import java.net.JarURLConnection
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Collections
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import net.prismclient.vulkan.api.core.VulkanException

internal object ResourceExtractor {

    /**
     * expectedSize is null when the jar does not record an entry's size, and such entries are
     * copied again on every call because there is no size to check first.
     */
    private data class Entry(val path: String, val expectedSize: Long?)

    /**
     * Paths passed to include are relative to the root and use '/' separators, for example
     * "basic/x.slang". The method throws when the filter leaves nothing, so an empty or wrongly
     * rooted classpath fails here instead of yielding an empty directory.
     */
    fun extractTree(resourceRoot: String, destination: Path, include: (String) -> Boolean = { true }) {
        destination.createDirectories()
        val root = resourceRoot.trim('/')
        val entries = listResources(root)
            .filter { include(it.path) }
        if (entries.isEmpty()) {
            throw VulkanException("No bundled Slang resources found under /$root")
        }
        entries.forEach { entry ->
            val target = destination.resolve(entry.path)
            // Skip files already extracted with the expected size and the same bytes.
            if (entry.expectedSize == null ||
                !target.isRegularFile() ||
                target.fileSize() != entry.expectedSize
                || !sameContents("/$root/${entry.path}", target)
            ) copyResource("/$root/${entry.path}", target, entry.expectedSize)
        }
    }

    fun copyAlias(destination: Path, alias: String, source: String) {
        val sourcePath = destination.resolve(source)
        val aliasPath = destination.resolve(alias)
        if (!sourcePath.isRegularFile()) {
            throw VulkanException("Missing Slang native alias source: $sourcePath")
        }
        // A same-size alias with different contents is copied again.
        if (!aliasPath.isRegularFile() || Files.mismatch(sourcePath, aliasPath) != -1L) {
            aliasPath.parent.createDirectories()
            Files.copy(sourcePath, aliasPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun listResources(resourceRoot: String): List<Entry> {
        val loader = Thread.currentThread().contextClassLoader ?: ResourceExtractor::class.java.classLoader
        // Every classpath location that supplies the root is merged. When two locations supply the
        // same relative path, the first one seen is kept, and sorting makes the copy order stable.
        return Collections.list(loader.getResources(resourceRoot))
            .flatMap { url ->
                when (url.protocol) {
                    "file" -> listFileResources(Paths.get(URI(url.toString())))
                    "jar" -> listJarResources(url.openConnection() as JarURLConnection)
                    else -> emptyList()
                }
            }
            .distinctBy { it.path }
            .sortedBy { it.path }
    }

    private fun listFileResources(root: Path): List<Entry> {
        if (!root.isDirectory()) return emptyList()
        return Files.walk(root).use { paths ->
            paths
                .filter { it.isRegularFile() }
                .map { Entry(root.relativize(it).toString().replace('\\', '/'), it.fileSize()) }
                .toList()
        }
    }

    private fun listJarResources(connection: JarURLConnection): List<Entry> {
        // The trailing slash keeps a sibling such as "shadersX/" from matching the "shaders"
        // prefix.
        val prefix = connection.entryName.trimEnd('/') + "/"
        return connection.jarFile.entries().asSequence()
            .filter { !it.isDirectory && it.name.startsWith(prefix) }
            .map { Entry(it.name.removePrefix(prefix), it.size.takeIf { size -> size >= 0 }) }
            .toList()
    }

    private fun sameContents(resource: String, target: Path): Boolean =
        ResourceExtractor::class.java.getResourceAsStream(resource)?.use {
            it.readBytes().contentEquals(Files.readAllBytes(target))
        } ?: false

    private fun copyResource(resource: String, target: Path, expectedSize: Long?) {
        target.parent.createDirectories()
        // The temporary file sits in the target's directory, so the later move stays on one file
        // system. The finally block removes it if any step fails, and does nothing after a
        // successful move.
        val temp = Files.createTempFile(target.parent, target.fileName.toString(), ".tmp")
        try {
            ResourceExtractor::class.java.getResourceAsStream(resource)?.use {
                Files.copy(it, temp, StandardCopyOption.REPLACE_EXISTING)
            } ?: throw VulkanException("Missing bundled Slang resource: $resource")
            if (expectedSize != null && temp.fileSize() != expectedSize) {
                throw VulkanException(
                    "Bundled Slang resource $resource has unexpected size ${temp.fileSize()}; expected $expectedSize.",
                )
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (atomicMoveFailure: AtomicMoveNotSupportedException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            temp.deleteIfExists()
        }
    }
}
