/*
 * Declares the native functions that JNA binds in the bundled Slang compiler library. They cover
 * sessions, compile requests, targets and profiles, translation units, entry points, diagnostics,
 * generated code and reflection. Every native handle is an opaque JNA Pointer. The companion
 * object hands loading and search-path lookup to SlangNativeRuntime, so the first call through it
 * extracts and links the native files.
 */
package gg.quavitia.graphite.slang.internal.jna

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * JNA matches each method to an exported C symbol by its exact name, so renaming a method here
 * breaks its binding.
 */
internal interface SlangNative : Library {
    fun spCreateSession(searchPath: String?): Pointer
    fun spDestroySession(session: Pointer)

    fun spCreateCompileRequest(session: Pointer): Pointer
    fun spDestroyCompileRequest(request: Pointer)

    fun spSetCodeGenTarget(request: Pointer, target: Int)
    fun spFindProfile(session: Pointer, name: String): Int
    fun spSetTargetProfile(request: Pointer, targetIndex: Int, profile: Int)

    fun spAddSearchPath(request: Pointer, searchPath: String)
    fun spAddTranslationUnit(request: Pointer, language: Int, moduleName: String): Int
    fun spAddTranslationUnitSourceString(request: Pointer, translationUnitIndex: Int, path: String?, source: String)
    fun spAddEntryPoint(request: Pointer, translationUnitIndex: Int, name: String, stage: Int): Int

    fun spCompile(request: Pointer): Int
    fun spGetDiagnosticOutput(request: Pointer): String?
    fun spGetEntryPointCode(request: Pointer, entryPointIndex: Int, outSize: Pointer): Pointer?

    fun spGetReflection(request: Pointer): Pointer?
    fun spReflection_GetParameterCount(reflection: Pointer): Int
    fun spReflection_GetParameterByIndex(reflection: Pointer, index: Int): Pointer?

    fun spReflectionVariable_GetName(variable: Pointer): String?
    fun spReflectionVariable_GetBindingIndex(variable: Pointer): Int
    fun spReflectionVariable_GetBindingSpace(variable: Pointer): Int
    fun spReflectionVariable_GetCategory(variable: Pointer): Int
    fun spReflectionVariable_GetSize(variable: Pointer): Long

    fun spReflection_getEntryPointCount(reflection: Pointer): Int
    fun spReflection_getEntryPointByIndex(reflection: Pointer, index: Int): Pointer?
    fun spReflectionEntryPoint_getName(entryPoint: Pointer): String?

    companion object {
        // Returns the instance held by SlangNativeRuntime's lazy value, so repeated calls share
        // one binding; the first call runs the whole extraction and load.
        fun load(): SlangNative = SlangNativeRuntime.native
        // Holds only folders that exist after extraction, with duplicates removed, as absolute
        // path strings.
        fun standardLibrarySearchPaths(): List<String> = SlangNativeRuntime.standardLibrarySearchPaths
    }
}
