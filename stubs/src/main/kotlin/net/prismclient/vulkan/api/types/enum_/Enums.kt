// Stand-in for the enums of the Vulkan wrapper net.prismclient.vulkan.api (not served): each
// constant carries its Vulkan value. ImageLayout, IndexType and PhysicalDeviceType hold exactly the
// constants the mod's exhaustive `when`s name.
package net.prismclient.vulkan.api.types.enum_

import org.lwjgl.vulkan.EXTIndexTypeUint8.VK_INDEX_TYPE_UINT8_EXT
import org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
import org.lwjgl.vulkan.VK10.*

enum class Format(internal val vk: Int) {
    Undefined(VK_FORMAT_UNDEFINED),
    R8_UNorm(VK_FORMAT_R8_UNORM),
    R8G8_UNorm(VK_FORMAT_R8G8_UNORM),
    R8G8B8A8_UNorm(VK_FORMAT_R8G8B8A8_UNORM),
    R8G8B8A8_SNorm(VK_FORMAT_R8G8B8A8_SNORM),
    R8G8B8A8_UInt(VK_FORMAT_R8G8B8A8_UINT),
    R8G8B8A8_SInt(VK_FORMAT_R8G8B8A8_SINT),
    B8G8R8A8_UNorm(VK_FORMAT_B8G8R8A8_UNORM),
    R16G16_UInt(VK_FORMAT_R16G16_UINT),
    R16G16_SInt(VK_FORMAT_R16G16_SINT),
    R16G16B16A16_SInt(VK_FORMAT_R16G16B16A16_SINT),
    R32_UInt(VK_FORMAT_R32_UINT),
    R32G32_SFloat(VK_FORMAT_R32G32_SFLOAT),
    R32G32B32_SFloat(VK_FORMAT_R32G32B32_SFLOAT),
    D16_UNorm(VK_FORMAT_D16_UNORM),
    D32_SFloat(VK_FORMAT_D32_SFLOAT),
    D24_UNorm_S8_UInt(VK_FORMAT_D24_UNORM_S8_UINT),
    D32_SFloat_S8_UInt(VK_FORMAT_D32_SFLOAT_S8_UINT),
}

enum class ImageLayout(internal val vk: Int) {
    Undefined(VK_IMAGE_LAYOUT_UNDEFINED),
    General(VK_IMAGE_LAYOUT_GENERAL),
    ColorAttachmentOptimal(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL),
    DepthStencilAttachmentOptimal(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL),
    DepthStencilReadOnlyOptimal(VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL),
    ShaderReadOnlyOptimal(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL),
    TransferSourceOptimal(VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL),
    TransferDestinationOptimal(VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL),
    Preinitialized(VK_IMAGE_LAYOUT_PREINITIALIZED),
    PresentSource(VK_IMAGE_LAYOUT_PRESENT_SRC_KHR),
}

enum class ImageType(internal val vk: Int) {
    TwoDimensional(VK_IMAGE_TYPE_2D),
}

enum class ImageViewType(internal val vk: Int) {
    TwoDimensional(VK_IMAGE_VIEW_TYPE_2D),
    TwoDimensionalArray(VK_IMAGE_VIEW_TYPE_2D_ARRAY),
}

enum class SharingMode(internal val vk: Int) {
    Exclusive(VK_SHARING_MODE_EXCLUSIVE),
    Concurrent(VK_SHARING_MODE_CONCURRENT),
}

enum class IndexType(internal val vk: Int) {
    UnsignedShort(VK_INDEX_TYPE_UINT16),
    UnsignedInt(VK_INDEX_TYPE_UINT32),
    UnsignedByte(VK_INDEX_TYPE_UINT8_EXT),
}

enum class PhysicalDeviceType(internal val vk: Int) {
    Other(VK_PHYSICAL_DEVICE_TYPE_OTHER),
    IntegratedGpu(VK_PHYSICAL_DEVICE_TYPE_INTEGRATED_GPU),
    DiscreteGpu(VK_PHYSICAL_DEVICE_TYPE_DISCRETE_GPU),
    VirtualGpu(VK_PHYSICAL_DEVICE_TYPE_VIRTUAL_GPU),
    Cpu(VK_PHYSICAL_DEVICE_TYPE_CPU),
}

enum class AttachmentLoadOperation(internal val vk: Int) {
    Load(VK_ATTACHMENT_LOAD_OP_LOAD),
    Clear(VK_ATTACHMENT_LOAD_OP_CLEAR),
}

enum class AttachmentStoreOperation(internal val vk: Int) {
    Store(VK_ATTACHMENT_STORE_OP_STORE),
}
