package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.world.Lightmap
import gg.quavitia.graphite.utils.WrappedBuffer

import java.nio.ByteBuffer

import net.prismclient.vulkan.api.interop.RawHandles

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.vkGetPhysicalDeviceProperties
import org.lwjgl.vulkan.VkPhysicalDeviceProperties

/**
 * The mirrored GL state. The uniform values live in native memory and are copied as they are into
 * the push-constant block; the fixed-function values are packed by [PipelineState] into the keys
 * pipelines are built for.
 */
object RenderState {
    private val logger: Logger = LogManager.getLogger("Graphite/RenderState")

    /**
     * Dirty bits: 1 = model offset, 2 = shader colour. Any other bit makes GraphiteDraw refill the
     * whole push-constant block.
     */
    private const val DIRTY_SHADER_COLOR = 2
    private const val DIRTY_OTHER = 4

    private const val GL_DEPTH_BUFFER_BIT = 0x100
    private const val GL_COLOR_BUFFER_BIT = 0x4000

    // VkPrimitiveTopology values
    private const val TOPOLOGY_POINT_LIST = 0
    private const val TOPOLOGY_LINE_LIST = 1
    private const val TOPOLOGY_TRIANGLE_LIST = 3

    private val projection = Matrix4f()
    private val modelView = Matrix4f()
    private val modelViewProjection = Matrix4f()
    private val modelSpaceTransform = Matrix3f()
    private val modelSpaceLight = Vector3f()

    /** Column-major mat4, projection × modelview. */
    val MVP = WrappedBuffer(64).also { it.id() }
    @JvmStatic
    val shaderColor = WrappedBuffer(16).also { setColor(it, 1f, 1f, 1f, 1f) }
    val shaderFogColor = WrappedBuffer(16)
    val modelOffset: ByteBuffer = MemoryUtil.memCalloc(12)
    var alphaCutout = 0f
        private set
    @JvmField
    var lightingEnabled = false
    @JvmField
    var lightmapEnabled = false
    /** Lightmap u, v (0..240). */
    @JvmField
    val lightmapCoords = WrappedBuffer(8)
    val screenSize = WrappedBuffer(8)
    /** Eye-space light directions, xyz. */
    @JvmField
    val lightDirection0 = WrappedBuffer(12)
    @JvmField
    val lightDirection1 = WrappedBuffer(12)
    val textureMatrix = WrappedBuffer(64).also { it.id() }
    @JvmStatic
    val overlayColor = WrappedBuffer(16)

    /** Bumped on every change to a value the push-constant block carries. */
    var uniformStateVersion = 0L
        private set
    var uniformDirtyMask = 0
        private set

    @JvmField
    var depthTest = false
    @JvmField
    var depthMask = true
    var cull = false
        private set
    var logicOp = false
        private set
    /** VkPrimitiveTopology of the next draw. */
    var topology = TOPOLOGY_TRIANGLE_LIST
    /** Bits 1 = R, 2 = G, 4 = B, 8 = A, as VkColorComponentFlags. */
    private var colorMaskBits = 15

    private var polygonOffsetEnabled = false
    private var polygonOffsetFactor = 0f
    private var polygonOffsetUnits = 0f

    private var clearRed = 0f
    private var clearGreen = 0f
    private var clearBlue = 0f
    private var clearAlpha = 0f
    private var clearDepthValue = 1f

    /**
     * Brings up Vulkan on the window just created and reports the device it runs on.
     */
    @JvmStatic
    fun initRenderer() {
        val physicalDevice = GraphiteVK.physicalDevice
        logger.info("Rendering on {} ({})", deviceProperties { it.deviceNameString() }, physicalDevice.properties.type)
    }

    @JvmStatic
    fun maxSupportedTextureSize(): Int = deviceProperties { it.limits().maxImageDimension2D() }

    private fun <T> deviceProperties(read: (VkPhysicalDeviceProperties) -> T): T {
        MemoryStack.stackPush().use { stack ->
            val properties = VkPhysicalDeviceProperties.malloc(stack)
            vkGetPhysicalDeviceProperties(RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice), properties)
            return read(properties)
        }
    }

    @JvmStatic
    fun markUniformsDirty() {
        markDirty(DIRTY_OTHER)
    }

    fun clearUniformDirtyMask() {
        uniformDirtyMask = 0
    }

    private fun markDirty(bits: Int) {
        uniformDirtyMask = uniformDirtyMask or bits
        uniformStateVersion++
    }

    fun applyProjectionMatrix(matrix: Matrix4f) {
        projection.set(matrix)
    }

    fun applyModelViewMatrix(matrix: Matrix4f) {
        modelView.set(matrix)
    }

    fun calculateMVP() {
        projection.mul(modelView, modelViewProjection)
        modelViewProjection.get(MVP.buffer)
        markDirty(DIRTY_OTHER)
    }

    fun applyMVP(modelView: Matrix4f, projection: Matrix4f) {
        applyModelViewMatrix(modelView)
        applyProjectionMatrix(projection)
        calculateMVP()
    }

    fun setTextureMatrix(matrix: Matrix4f) {
        matrix.get(textureMatrix.buffer)
        markDirty(DIRTY_OTHER)
    }

    fun setShaderColor(r: Float, g: Float, b: Float, a: Float) {
        if (!setColor(shaderColor, r, g, b, a)) return
        markDirty(DIRTY_SHADER_COLOR)
    }

    fun setOverlayColor(r: Float, g: Float, b: Float, a: Float) {
        if (!setColor(overlayColor, r, g, b, a)) return
        markDirty(DIRTY_OTHER)
    }

    /**
     * Returns false when the colour already held these values.
     */
    private fun setColor(target: WrappedBuffer, r: Float, g: Float, b: Float, a: Float): Boolean {
        val buffer = target.buffer
        if (buffer.getFloat(0) == r && buffer.getFloat(4) == g && buffer.getFloat(8) == b && buffer.getFloat(12) == a) {
            return false
        }
        target.putFloat(0, r)
        target.putFloat(4, g)
        target.putFloat(8, b)
        target.putFloat(12, a)
        return true
    }

    fun setFogColor(r: Float, g: Float, b: Float, a: Float) {
        if (!setColor(shaderFogColor, r, g, b, a)) return
        markDirty(DIRTY_OTHER)
    }

    fun setAlphaCutout(value: Float) {
        if (alphaCutout == value) return
        alphaCutout = value
        markDirty(DIRTY_OTHER)
    }

    @JvmStatic
    fun setLightingEnabled(enabled: Boolean) {
        if (lightingEnabled == enabled) return
        lightingEnabled = enabled
        markDirty(DIRTY_OTHER)
    }

    /**
     * The game's lightmap is the texture it turns on at unit 1; turning it on makes that texture
     * [Lightmap.instance], which is replaced only when the texture is another one.
     */
    @JvmStatic
    fun setLightmapEnabled(enabled: Boolean) {
        val texture = if (enabled) Textures.getBoundTexture(1) else null
        if (texture != null && !(Lightmap.isAvailable() && Lightmap.instance.lightmapImage === texture)) {
            Lightmap.instance = Lightmap(texture)
        }
        if (lightmapEnabled == enabled) return
        lightmapEnabled = enabled
        markDirty(DIRTY_OTHER)
    }

    fun setLightmapCoords(u: Float, v: Float) {
        val buffer = lightmapCoords.buffer
        if (buffer.getFloat(0) == u && buffer.getFloat(4) == v) return
        lightmapCoords.putFloat(0, u)
        lightmapCoords.putFloat(4, v)
        markDirty(DIRTY_OTHER)
    }

    /**
     * Writes both light directions taken into the space of the current modelview, each as xyz plus
     * a zero pad: 32 bytes at the buffer's position, which advances past them.
     */
    fun putModelSpaceLightDirections(buffer: ByteBuffer) {
        // Normals are dotted with the light in model space, so the eye-space light goes through
        // the inverse of the modelview's 3×3 part.
        modelView.get3x3(modelSpaceTransform).invert()
        putModelSpaceLight(buffer, lightDirection0)
        putModelSpaceLight(buffer, lightDirection1)
    }

    private fun putModelSpaceLight(buffer: ByteBuffer, direction: WrappedBuffer) {
        val source = direction.buffer
        modelSpaceLight.set(source.getFloat(0), source.getFloat(4), source.getFloat(8))
        modelSpaceTransform.transform(modelSpaceLight).normalize()
        buffer.putFloat(modelSpaceLight.x)
        buffer.putFloat(modelSpaceLight.y)
        buffer.putFloat(modelSpaceLight.z)
        buffer.putFloat(0f)
    }

    fun enableDepthTest() {
        depthTest = true
    }

    fun disableDepthTest() {
        depthTest = false
    }

    fun depthMask(flag: Boolean) {
        depthMask = flag
    }

    fun enableCull() {
        cull = true
    }

    fun disableCull() {
        cull = false
    }

    fun enableBlend() {
        PipelineState.blendInfo.enabled = true
    }

    fun disableBlend() {
        PipelineState.blendInfo.enabled = false
    }

    /**
     * Takes GL blend factors and stores them in VkBlendFactor numbering.
     */
    fun blendFuncSeparate(srcRgb: Int, dstRgb: Int, srcAlpha: Int, dstAlpha: Int) {
        // All four are converted before any is stored, so a refused factor leaves the state as it was.
        val factors = intArrayOf(srcRgb, dstRgb, srcAlpha, dstAlpha).map(::blendFactorFromGl)
        val blendInfo = PipelineState.blendInfo
        blendInfo.srcRgbFactor = factors[0]
        blendInfo.dstRgbFactor = factors[1]
        blendInfo.srcAlphaFactor = factors[2]
        blendInfo.dstAlphaFactor = factors[3]
    }

    private fun blendFactorFromGl(factor: Int): Int = when (factor) {
        0 -> 0        // GL_ZERO
        1 -> 1        // GL_ONE
        0x300 -> 2    // GL_SRC_COLOR
        0x301 -> 3    // GL_ONE_MINUS_SRC_COLOR
        0x306 -> 4    // GL_DST_COLOR
        0x307 -> 5    // GL_ONE_MINUS_DST_COLOR
        0x302 -> 6    // GL_SRC_ALPHA
        0x303 -> 7    // GL_ONE_MINUS_SRC_ALPHA
        0x304 -> 8    // GL_DST_ALPHA
        0x305 -> 9    // GL_ONE_MINUS_DST_ALPHA
        0x8001 -> 10  // GL_CONSTANT_COLOR
        0x8002 -> 11  // GL_ONE_MINUS_CONSTANT_COLOR
        0x8003 -> 12  // GL_CONSTANT_ALPHA
        0x8004 -> 13  // GL_ONE_MINUS_CONSTANT_ALPHA
        0x308 -> 14   // GL_SRC_ALPHA_SATURATE
        else -> error("Unsupported blend factor: $factor")
    }

    fun enableColorLogicOp() {
        logicOp = true
    }

    fun disableColorLogicOp() {
        logicOp = false
    }

    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        colorMaskBits = (if (red) 1 else 0) or (if (green) 2 else 0) or (if (blue) 4 else 0) or (if (alpha) 8 else 0)
    }

    fun getColorMask(): Int = colorMaskBits

    /**
     * GraphiteDraw draws line loops and strips as indexed line lists, and triangle strips, fans and
     * quads as indexed triangle lists.
     */
    fun setTopologyFromGl(mode: Int) {
        topology = when (mode) {
            0 -> TOPOLOGY_POINT_LIST           // GL_POINTS
            1, 2, 3 -> TOPOLOGY_LINE_LIST      // GL_LINES, GL_LINE_LOOP, GL_LINE_STRIP
            4, 5, 6, 7 -> TOPOLOGY_TRIANGLE_LIST // GL_TRIANGLES, GL_TRIANGLE_STRIP, GL_TRIANGLE_FAN, GL_QUADS
            else -> error("Unsupported draw mode: $mode")
        }
    }

    fun enablePolygonOffset() {
        polygonOffsetEnabled = true
        applyPolygonOffset()
    }

    fun disablePolygonOffset() {
        polygonOffsetEnabled = false
        applyPolygonOffset()
    }

    fun polygonOffset(factor: Float, units: Float) {
        polygonOffsetFactor = factor
        polygonOffsetUnits = units
        applyPolygonOffset()
    }

    /**
     * A pipeline bind resets the depth bias to zero, so an enabled offset is set again after it.
     */
    fun reapplyPolygonOffset() {
        if (polygonOffsetEnabled) applyPolygonOffset()
    }

    /**
     * GL's units scale the constant bias and its factor the slope bias.
     */
    private fun applyPolygonOffset() {
        if (polygonOffsetEnabled) {
            FrameManager.setDepthBias(polygonOffsetUnits, polygonOffsetFactor)
        } else {
            FrameManager.setDepthBias(0f, 0f)
        }
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        clearRed = red
        clearGreen = green
        clearBlue = blue
        clearAlpha = alpha
    }

    fun clearDepth(depth: Float) {
        clearDepthValue = depth
    }

    /**
     * Clears the current attachments named by the GL mask with the clear colour and depth.
     */
    @JvmStatic
    fun clear(mask: Int) {
        FrameManager.clearAttachments(
            mask and GL_COLOR_BUFFER_BIT != 0,
            clearRed,
            clearGreen,
            clearBlue,
            clearAlpha,
            mask and GL_DEPTH_BUFFER_BIT != 0,
            clearDepthValue,
        )
    }
}
