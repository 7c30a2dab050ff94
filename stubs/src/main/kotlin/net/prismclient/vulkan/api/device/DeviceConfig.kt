// Stand-in for the logical device configuration of the Vulkan wrapper net.prismclient.vulkan.api
// (not served): the receiver of PhysicalDevice.createLogicalDevice and the feature set it enables.
package net.prismclient.vulkan.api.device

/**
 * pushDescriptor has no feature struct before Vulkan 1.4; it stands for the extension.
 */
data class DeviceFeatureSet(
    val multiDrawIndirect: Boolean = false,
    val shaderDrawParameters: Boolean = false,
    val descriptorIndexing: Boolean = false,
    val descriptorBindingPartiallyBound: Boolean = false,
    val descriptorBindingVariableDescriptorCount: Boolean = false,
    val descriptorBindingUpdateUnusedWhilePending: Boolean = false,
    val runtimeDescriptorArray: Boolean = false,
    val timelineSemaphore: Boolean = false,
    val synchronization2: Boolean = false,
    val dynamicRendering: Boolean = false,
    val pushDescriptor: Boolean = false,
    val multiDraw: Boolean = false,
    val logicOp: Boolean = false,
)

class DeviceConfigBuilder internal constructor() {
    internal val queues = linkedMapOf<Int, FloatArray>()
    internal val extensions = linkedSetOf<String>()
    internal var features = DeviceFeatureSet()

    fun requestQueues(familyIndex: Int, vararg priorities: Float) {
        queues[familyIndex] = priorities
    }

    fun enableExtension(name: String) {
        extensions += name
    }

    fun setFeatures(features: DeviceFeatureSet) {
        this.features = features
    }
}
