/*
 * Keeps legacy fixed-function state in one global object: model-view, projection and
 * per-texture-unit matrix stacks, the alpha test, fog values and which texture units are enabled.
 * Matrix calls change the top of the stack chosen by the current matrix mode and, in texture mode,
 * by the active unit that GLTextureBridge reports. Each call only sets a dirty flag. flushMatrices
 * then copies the texture, projection and model-view tops into RenderState and recomputes the MVP,
 * so callers must flush after their changes and before drawing. The fog and alpha setters forward
 * to RenderState straight away.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import java.nio.FloatBuffer
import java.util.ArrayDeque
import java.util.HashMap
import net.minecraft.unmapped.C_37925375
import org.joml.Matrix4f
import org.lwjgl.BufferUtils

object RenderSystem {

    /**
     * Each stack holds an identity entry from init onward, and the pop methods never remove the
     * last one, so peek on these stacks always returns a matrix.
     */
    private val MODELVIEW_STACK = ArrayDeque<Matrix4f>()
    private val PROJECTION_STACK = ArrayDeque<Matrix4f>()
    /**
     * Texture-matrix stacks keyed by texture unit. textureStackForUnit creates a unit's stack on
     * first use, seeded with an identity matrix.
     */
    private val TEXTURE_STACKS = HashMap<Int, ArrayDeque<Matrix4f>>()


    /**
     * One shared buffer per matrix kind. The writeXBuffer methods return that same instance each
     * time, so the next call overwrites what an earlier caller holds.
     */
    private val PROJECTION_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)
    private val MODELVIEW_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)
    private val TEXTURE_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)

    const val MODELVIEW = 5888
    const val PROJECTION = 5889
    const val TEXTURE = 5890

    /**
     * currentStack treats any value other than PROJECTION or TEXTURE as model-view.
     */
    private var currentMatrixMode: Int = MODELVIEW

    @JvmStatic
    var isAlphaTestEnabled: Boolean = false
        private set
    @JvmStatic
    var alphaFunc: Int = 519 // GL_ALWAYS
        private set
    @JvmStatic
    var alphaRef: Float = 0.0f
        private set

    /**
     * Starts true, so the first flushMatrices call sends all matrices to RenderState even if none
     * has changed.
     */
    private var matricesDirty = true

    private var fogStart: Float = 0f
    private var fogEnd: Float = 0f
    private var fogDensity: Float = 0f
    var isFogEnabled = false
        private set

    /**
     * A unit with no entry here counts as enabled; see isTextureEnabled.
     */
    private val TEXTURE_STATES = HashMap<Int, Boolean>()

    init {
        MODELVIEW_STACK.push(Matrix4f().identity())
        PROJECTION_STACK.push(Matrix4f().identity())
        textureStackForUnit(0)                      // unit 0 always exists
    }

    private val STACKS_READY = true

    /**
     * Popped matrices are kept here for later pushes to reuse. Once 64 are held, any further
     * popped matrix is dropped.
     */
    private val matrixPool = ArrayDeque<Matrix4f>()
    private const val MATRIX_POOL_CAP = 64

    fun matrixMode(mode: Int) {
        currentMatrixMode = mode
    }

    @JvmStatic
    fun matrixMode(): Int {
        return currentMatrixMode
    }

    fun loadIdentity() {
        currentMutable().identity()
        syncMatrices()
    }

    /**
     * Reuses a pooled matrix when one is available, and copies the values of source into it, so
     * the new stack entry does not share state with source.
     */
    private fun obtainMatrix(source: Matrix4f): Matrix4f =
        (matrixPool.pollLast() ?: Matrix4f()).set(source)

    private fun recycleMatrix(matrix: Matrix4f) {
        if (matrixPool.size < MATRIX_POOL_CAP) matrixPool.addLast(matrix)
    }

    fun pushMatrix() {
        // The new top starts as a copy of the old one. Later changes affect only the copy, and
        // popMatrix brings back the earlier values.
        currentStack().push(obtainMatrix(current()))
        syncMatrices()
    }

    fun pushTextureMatrix() {
        val unit = GLTextureBridge.activeTexture
        val stack = textureStackForUnit(unit)
        // Uses the active unit's stack whatever the matrix mode is.
        stack.push(obtainMatrix(stack.peek()))
        syncMatrices()
    }

    fun popTextureMatrix() {
        val unit = GLTextureBridge.activeTexture
        val stack = textureStackForUnit(unit)
        // At depth 1 nothing is popped, but the state is still marked dirty.
        if (stack.size > 1) recycleMatrix(stack.pop())
        syncMatrices()
    }

    fun popMatrix() {
        val stack = currentStack()
        if (stack.size > 1) {
            recycleMatrix(stack.pop())
        }
        syncMatrices()
    }

    fun ortho(left: Double, right: Double, bottom: Double, top: Double, zNear: Double, zFar: Double) {
        // Replaces the top matrix instead of multiplying onto it. JOML's zZeroToOne=true maps
        // depth to the 0..1 range.
        currentMutable().setOrtho(left.toFloat(), right.toFloat(), bottom.toFloat(), top.toFloat(), zNear.toFloat(), zFar.toFloat(), true)
        syncMatrices()
    }

    fun perspective(fovYDegrees: Double, aspect: Double, zNear: Double, zFar: Double) {
        // Takes the angle in degrees: for example, 90 becomes about 1.5708 radians before JOML
        // builds the matrix.
        currentMutable().setPerspective(Math.toRadians(fovYDegrees).toFloat(), aspect.toFloat(), zNear.toFloat(), zFar.toFloat(), true)
        syncMatrices()
    }

    fun rotate(angleDegrees: Float, x: Float, y: Float, z: Float) {
        // JOML post-multiplies, so the rotation applies to vertices before any transform already
        // on the top.
        currentMutable().rotate(Math.toRadians(angleDegrees.toDouble()).toFloat(), x, y, z)
        syncMatrices()
    }

    fun scale(x: Float, y: Float, z: Float) {
        currentMutable().scale(x, y, z)
        syncMatrices()
    }

    fun scale(x: Double, y: Double, z: Double) {
        scale(x.toFloat(), y.toFloat(), z.toFloat())
    }

    fun translate(x: Float, y: Float, z: Float) {
        currentMutable().translate(x, y, z)
        syncMatrices()
    }

    fun translate(x: Double, y: Double, z: Double) {
        translate(x.toFloat(), y.toFloat(), z.toFloat())
    }

    /**
     * Reads 16 column-major floats from the buffer and computes top = top * source.
     */
    fun multiply(matrix: FloatBuffer) {
        val source = Matrix4f()
        source.set(matrix)
        currentMutable().mul(source)
        syncMatrices()
    }

    private fun syncMatrices() {
        matricesDirty = true
    }

    @JvmStatic
    fun flushMatrices() {
        if (!matricesDirty) return
        matricesDirty = false
        // Push current matrices into RenderState.
        RenderState.setTextureMatrix(texture())
        RenderState.applyProjectionMatrix(projection())
        RenderState.applyModelViewMatrix(modelView())
        RenderState.calculateMVP()
    }

    fun enableTexture() {
        TEXTURE_STATES.put(GLTextureBridge.activeTexture, true)
        // Unit 1 is the game's lightmap unit: its texture on or off is the lightmap on or off.
        if (GLTextureBridge.activeTexture == 1) RenderState.setLightmapEnabled(true)
    }

    fun disableTexture() {
        TEXTURE_STATES.put(GLTextureBridge.activeTexture, false)
        if (GLTextureBridge.activeTexture == 1) RenderState.setLightmapEnabled(false)
    }

    fun isTextureEnabled(): Boolean {
        // Units never enabled or disabled report true.
        return TEXTURE_STATES.getOrDefault(GLTextureBridge.activeTexture, true)
    }

    fun isTextureEnabled(unit: Int): Boolean {
        return TEXTURE_STATES.getOrDefault(unit, true)
    }

    fun writeCurrent(out: FloatBuffer) {
        current().get(out)
    }

    fun writeModelView(out: FloatBuffer) {
        MODELVIEW_STACK.peek().get(out)
    }

    fun writeProjection(out: FloatBuffer) {
        PROJECTION_STACK.peek().get(out)
    }

    fun writeTexture(out: FloatBuffer) {
        texture().get(out)
    }

    fun clearColor() {
        C_37925375.m_46595713()
    }

    fun writeProjectionBuffer(): FloatBuffer {
        PROJECTION_BUFFER.clear()
        projection().get(PROJECTION_BUFFER)
        PROJECTION_BUFFER.flip()
        return PROJECTION_BUFFER
    }

    fun writeModelViewBuffer(): FloatBuffer {
        MODELVIEW_BUFFER.clear()
        modelView().get(MODELVIEW_BUFFER)
        MODELVIEW_BUFFER.flip()
        return MODELVIEW_BUFFER
    }

    fun writeTextureBuffer(): FloatBuffer {
        TEXTURE_BUFFER.clear()
        texture().get(TEXTURE_BUFFER)
        TEXTURE_BUFFER.flip()
        return TEXTURE_BUFFER
    }

    fun enableAlphaTest() {
        isAlphaTestEnabled = true
        // alphaFunc's own rule: GL_ALWAYS (519) keeps every fragment, whatever the ref.
        alphaFunc(alphaFunc, alphaRef)
    }

    fun disableAlphaTest() {
        isAlphaTestEnabled = false
        RenderState.setAlphaCutout(0.0f)
    }

    /**
     * The function and reference are stored even while the test is off, so enableAlphaTest can
     * apply them again later.
     */
    fun alphaFunc(func: Int, ref: Float) {
        alphaFunc = func
        alphaRef = ref
        // The reference becomes the cutout only when the test is on and the function is not 519.
        // With the test on, a non-519 function and a reference of 0.1, the cutout is 0.1. In every
        // other case it is 0.
        if (isAlphaTestEnabled && func != 519) {
            RenderState.setAlphaCutout(ref)
        } else {
            RenderState.setAlphaCutout(0.0f)
        }
    }

    fun current(): Matrix4f {
        return currentStack().peek()
    }

    @JvmStatic
    fun modelView(): Matrix4f {
        return MODELVIEW_STACK.peek()
    }

    fun projection(): Matrix4f {
        return PROJECTION_STACK.peek()
    }

    @JvmStatic
    fun texture(): Matrix4f {
        return textureStackForUnit(GLTextureBridge.activeTexture).peek()
    }

    private fun currentStack(): ArrayDeque<Matrix4f> {
        // Chooses which stack the matrix operations change.
        return when (currentMatrixMode) {
            PROJECTION -> PROJECTION_STACK
            TEXTURE -> textureStackForUnit(GLTextureBridge.activeTexture)
            else -> MODELVIEW_STACK
        }
    }

    private fun textureStackForUnit(unit: Int): ArrayDeque<Matrix4f> {
        return TEXTURE_STACKS.computeIfAbsent(unit) { ArrayDeque<Matrix4f>().also { it.push(Matrix4f().identity()) } }
    }

    private fun currentMutable(): Matrix4f {
        return currentStack().peek()
    }

    fun setFogDensity(value: Float) {
        // Only a real change marks the uniforms dirty. Because NaN never equals itself, setting
        // NaN marks them dirty every time.
        if (fogDensity == value) return
        fogDensity = value
        RenderState.markUniformsDirty()
    }

    fun setFogEnd(value: Float) {
        if (fogEnd == value) return
        fogEnd = value
        RenderState.markUniformsDirty()
    }

    fun setFogStart(value: Float) {
        if (fogStart == value) return
        fogStart = value
        RenderState.markUniformsDirty()
    }

    fun enableFog() {
        // Repeated enable or disable calls leave the uniforms clean.
        if (isFogEnabled) return
        isFogEnabled = true
        RenderState.markUniformsDirty()
    }

    fun disableFog() {
        if (!isFogEnabled) return
        isFogEnabled = false
        RenderState.markUniformsDirty()
    }

    fun getFogStart(): Float {
        return fogStart
    }

    fun getFogDensity(): Float {
        return fogDensity
    }

    fun getFogEnd(): Float {
        return fogEnd
    }

    fun getActiveTextureUnit(): Int {
        return GLTextureBridge.activeTexture
    }
}
