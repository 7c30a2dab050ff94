// Stand-in for net.prismclient.vulkan.api.core.Version from the Vulkan wrapper the mod imports (not
// served): a Vulkan API version, encoded with VK_MAKE_API_VERSION.
package net.prismclient.vulkan.api.core

import org.lwjgl.vulkan.VK10.VK_API_VERSION_MAJOR
import org.lwjgl.vulkan.VK10.VK_API_VERSION_MINOR
import org.lwjgl.vulkan.VK10.VK_API_VERSION_PATCH
import org.lwjgl.vulkan.VK10.VK_MAKE_API_VERSION

class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {
    internal val encoded: Int
        get() = VK_MAKE_API_VERSION(0, major, minor, patch)

    override fun compareTo(other: Version): Int = Integer.compareUnsigned(encoded, other.encoded)

    override fun toString() = "$major.$minor.$patch"

    companion object {
        val v1_2 = Version(1, 2, 0)
        val v1_3 = Version(1, 3, 0)

        internal fun decode(version: Int) =
            Version(VK_API_VERSION_MAJOR(version), VK_API_VERSION_MINOR(version), VK_API_VERSION_PATCH(version))
    }
}
