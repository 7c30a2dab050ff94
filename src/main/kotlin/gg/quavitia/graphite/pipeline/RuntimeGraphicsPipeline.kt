package gg.quavitia.graphite.pipeline

import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.pipeline.GraphicsPipeline
import net.prismclient.vulkan.api.pipeline.PipelineLayout

/**
 * A pipeline built for one [StateKey]. [setLayouts] holds the layouts of the sets that have
 * bindings, in ascending set number, with those numbers in [descriptorSetNumbers].
 */
class RuntimeGraphicsPipeline(
    val pipeline: GraphicsPipeline,
    val layout: PipelineLayout,
    val setLayouts: List<DescriptorSetLayout>,
    val descriptorSetNumbers: List<Int>,
    val samplerBindings: List<RuntimeSamplerBinding>,
    /** Every set layout of [layout], including the empty ones that fill gaps in the set numbers. */
    private val ownedSetLayouts: List<DescriptorSetLayout>,
) : AutoCloseable {
    override fun close() {
        pipeline.close()
        layout.close()
        ownedSetLayouts.forEach(DescriptorSetLayout::close)
    }
}
