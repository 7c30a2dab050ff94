package gg.quavitia.graphite.qol

import gg.quavitia.graphite.GraphiteVK
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.presentation.Swapchain
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange

/**
 * The recorder of the frame being recorded; FrameManager sets it when it begins a command buffer.
 */
lateinit var cmd: CommandRecorder

val device: LogicalDevice get() = GraphiteVK.device

val graphicsQueue: Queue get() = GraphiteVK.graphicsQueue

val presentQueue: Queue get() = GraphiteVK.presentQueue

val commandPool: CommandPool get() = GraphiteVK.commandPool

/**
 * Read through GraphiteVK each time, so a rebuilt swapchain is seen right after recreateSwapchain.
 */
val swapchain: Swapchain get() = GraphiteVK.swapchain

fun colorSubresourceRange(): ImageSubresourceRange = ImageSubresourceRange(ImageAspect.color, 0, 1, 0, 1)
