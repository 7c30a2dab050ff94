/*
 * Integer codes for source language, code-generation target and reflection parameter categories,
 * passed to the native calls.
 */
package gg.quavitia.graphite.slang.internal.jna

internal object SlangNativeConstants {
    const val SOURCE_LANGUAGE_SLANG = 1
    const val TARGET_SPIRV = 6
    const val CATEGORY_UNIFORM = 1
    const val CATEGORY_PUSH_CONSTANT = 21
    const val CATEGORY_DESCRIPTOR_TABLE_SLOT = 32
    const val CATEGORY_SPECIALIZATION_CONSTANT = 40
}
