package gg.quavitia.graphite.slang

/**
 * One compiled entry point: its name in the module, its stage and its SPIR-V words as bytes.
 */
class SlangCompiledEntryPoint(
    val name: String,
    val stage: SlangStage,
    val spirv: ByteArray,
)
