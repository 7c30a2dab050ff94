/*
 * Keeps Vulkan pipeline cache bytes between runs in a file under the working directory. load
 * returns the file's bytes, or an empty array when the file is missing or unreadable. save writes
 * the cache's current data and logs failures instead of throwing.
 */
package gg.quavitia.graphite.pipeline

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import net.prismclient.vulkan.api.pipeline.PipelineCache

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object PipelineCacheStore {

    private val logger: Logger = LogManager.getLogger("Graphite/PipelineCache")
    private val cacheFile = File("graphite/pipeline_cache.bin")

    fun load(): ByteArray = try {
        if (cacheFile.isFile) cacheFile.readBytes() else ByteArray(0)
    } catch (e: Exception) {
        logger.warn("Failed to read pipeline cache from $cacheFile", e)
        ByteArray(0)
    }

    fun save(cache: PipelineCache) {
        try {
            val data = cache.data()
            // Empty data returns early and leaves any existing file untouched.
            if (data.isEmpty()) return
            val parent = cacheFile.parentFile
            parent?.mkdirs()
            // Write to a temporary file first so a crash never leaves a truncated cache behind.
            val temporary = File(parent, "${cacheFile.name}.tmp")
            temporary.writeBytes(data)
            // REPLACE_EXISTING lets the move overwrite the previous cache file.
            Files.move(temporary.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            logger.warn("Failed to write pipeline cache to $cacheFile", e)
        }
    }
}
