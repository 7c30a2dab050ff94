package gg.quavitia.graphite.pipeline

import net.prismclient.vulkan.api.descriptor.DescriptorType

/**
 * A descriptor a shader declares: its set and binding, its name in the shader and its type.
 */
data class RuntimeDescriptorBinding(
    val set: Int,
    val binding: Int,
    val name: String,
    val descriptorType: DescriptorType,
)
