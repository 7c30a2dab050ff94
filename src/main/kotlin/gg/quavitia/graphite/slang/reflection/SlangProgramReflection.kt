package gg.quavitia.graphite.slang.reflection

/**
 * Names of the program's entry points and of its global parameters.
 */
data class SlangProgramReflection(
    val entryPoints: List<String>,
    val parameters: List<String>,
)
