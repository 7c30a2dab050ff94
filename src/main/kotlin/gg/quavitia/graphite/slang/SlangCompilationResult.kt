/*
 * Pairs a compile's entry points with the program reflection gathered alongside them.
 */
package gg.quavitia.graphite.slang

import gg.quavitia.graphite.slang.reflection.SlangProgramReflection

data class SlangCompilationResult(
    val entryPoints: List<SlangCompiledEntryPoint>,
    val reflection: SlangProgramReflection,
)
