/*
 * Holds the set, binding, texture unit and descriptor set index of one sampler binding.
 */
package gg.quavitia.graphite.pipeline

data class RuntimeSamplerBinding(
    val set: Int,
    val binding: Int,
    val textureUnit: Int,
    val descriptorSetIndex: Int
)
