/*
 * Loads precompiled Slang shader archives by key and serves their entry points, descriptor
 * bindings and push constant size. Each public accessor goes through a lazy cache, so a key's
 * archive is located and parsed on first use. Lookup tries the classpath first, then two build
 * output directories relative to the working directory, and otherwise throws. Parsing reads a
 * fixed binary layout: magic, version, push constant size, descriptor binding records, then entry
 * point records carrying SPIR-V.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.slang.SlangCompilationResult
import gg.quavitia.graphite.slang.SlangCompiledEntryPoint
import gg.quavitia.graphite.slang.SlangStage
import gg.quavitia.graphite.slang.reflection.SlangProgramReflection
import net.prismclient.vulkan.api.descriptor.DescriptorType
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

class ShaderLibrary {
    /**
     * Keyed by the raw key, so "/ui.text.slang" and "ui.text" become separate entries even though
     * both read the same file.
     */
    private val shaders = ConcurrentHashMap<String, CompiledGraphicsShader>()

    /**
     * Nothing is compiled here; it returns the entry points read from the precompiled archive.
     */
    fun compileGraphics(shaderKey: String): SlangCompilationResult {
        return shader(shaderKey).compilationResult
    }

    fun descriptorBindings(shaderKey: String): List<RuntimeDescriptorBinding> {
        return shader(shaderKey).descriptorBindings
    }

    /**
     * Null when the archive stored a negative push constant size.
     */
    fun pushConstantSize(shaderKey: String): Int? {
        return shader(shaderKey).pushConstantSize
    }

    private fun shader(shaderKey: String): CompiledGraphicsShader {
        // computeIfAbsent runs the loader at most once per key, even with concurrent callers; if
        // loading throws, nothing is stored, so a later call retries.
        return shaders.computeIfAbsent(shaderKey, ::loadCompiledShader)
    }

    private fun loadCompiledShader(shaderKey: String): CompiledGraphicsShader {
        // For example, "/ui.text.slang" becomes "ui/text".
        val normalized = normalizeShaderKey(shaderKey)
        val resourcePath = "/assets/graphite/shaders/compiled/$normalized.bin"
        val stream = javaClass.getResourceAsStream(resourcePath)
        if (stream != null) {
            // use closes the stream; the return inside it leaves the whole method.
            stream.use {
                return readCompiledShader(DataInputStream(it.buffered()))
            }
        }
        // Not on the classpath: look in the build output directories instead.
        val outputCandidates = listOf(
            Paths.get("build/generated/resources/graphiteShaders/assets/graphite/shaders/compiled/$normalized.bin"),
            Paths.get("build/resources/main/assets/graphite/shaders/compiled/$normalized.bin")
        )
        // Candidates are checked in the order listed, and the first existing file wins.
        for (path in outputCandidates) {
            if (Files.exists(path)) {
                return Files.newInputStream(path).buffered().use { input ->
                    readCompiledShader(DataInputStream(input))
                }
            }
        }
        // Throws IllegalStateException.
        error("Missing precompiled Slang shader binary for '$normalized'. Run the Gradle resource pipeline first.")
    }

    private fun readCompiledShader(input: DataInputStream): CompiledGraphicsShader {
        // DataInputStream reads ints big-endian.
        val magic = input.readInt()
        require(magic == COMPILED_SHADER_MAGIC) { "Invalid precompiled Slang shader archive magic 0x${magic.toString(16)}." }
        val version = input.readInt()
        require(version == COMPILED_SHADER_VERSION) { "Unsupported precompiled Slang shader archive version $version." }
        // A negative stored size means there is no push constant block, giving null.
        val pushConstantBytes = input.readInt().takeIf { it >= 0 }
        val descriptorBindingCount = input.readInt()
        // Negative counts are rejected before any list is built.
        require(descriptorBindingCount >= 0) { "Invalid precompiled Slang shader descriptor binding count $descriptorBindingCount." }
        val descriptorBindings = List(descriptorBindingCount) {
            val set = input.readInt()
            val binding = input.readInt()
            // Only descriptor type code 1 is recognised; any other code throws.
            val descriptorType = input.readUnsignedByte()
            // readUTF expects a two-byte length prefix followed by modified UTF-8.
            val name = input.readUTF()
            RuntimeDescriptorBinding(
                set = set,
                binding = binding,
                name = name,
                descriptorType = when (descriptorType) {
                    1 -> DescriptorType.CombinedImageSampler
                    else -> error("Unknown precompiled descriptor type $descriptorType.")
                }
            )
        }
        val entryCount = input.readInt()
        require(entryCount >= 0) { "Invalid precompiled Slang shader archive entry count $entryCount." }
        // Each record holds a stage byte, a UTF name, an int payload size and the SPIR-V bytes.
        val entryPoints = List(entryCount) {
            val stage = when (input.readUnsignedByte()) {
                1 -> SlangStage.Vertex
                2 -> SlangStage.Hull
                3 -> SlangStage.Domain
                4 -> SlangStage.Geometry
                5 -> SlangStage.Fragment
                6 -> SlangStage.Compute
                else -> error("Unknown precompiled Slang shader stage.")
            }
            val entryPointName = input.readUTF()
            val payloadSize = input.readInt()
            require(payloadSize >= 0) { "Invalid SPIR-V payload size $payloadSize." }
            // readNBytes returns fewer than payloadSize bytes only if the stream ends first.
            val code = input.readNBytes(payloadSize)
            SlangCompiledEntryPoint(
                name = entryPointName,
                stage = stage,
                spirv = code
            )
        }
        // Reflection is left empty; descriptor bindings and the push constant size travel
        // separately.
        return CompiledGraphicsShader(
            compilationResult = SlangCompilationResult(
                entryPoints = entryPoints,
                reflection = SlangProgramReflection(
                    entryPoints = emptyList(),
                    parameters = emptyList()
                )
            ),
            descriptorBindings = descriptorBindings,
            pushConstantSize = pushConstantBytes
        )
    }

    private fun normalizeShaderKey(shaderKey: String): String {
        return shaderKey
            .removePrefix("/")
            .removeSuffix(".slang")
            .replace('.', '/')
    }

    internal data class CompiledGraphicsShader(
        val compilationResult: SlangCompilationResult,
        val descriptorBindings: List<RuntimeDescriptorBinding>,
        val pushConstantSize: Int?
    )

    private companion object {
        /**
         * The first int of every archive must equal this value.
         */
        const val COMPILED_SHADER_MAGIC = 0x47534841
        /**
         * An archive with any other version is rejected.
         */
        const val COMPILED_SHADER_VERSION = 2
    }
}
