/*
 * Drives the game's C_37925375 state calls, plus a few raw GL11 calls, inside a running game and
 * checks what reaches the renderer. The checks cover the packed blend, depth and colour-mask
 * fields of StateKey, the modelview and projection stacks in RenderSystem, the alpha, fog, colour
 * and texture holders, and the pixels of captured frames. Each test touches Game.minecraft first
 * so the game exists before any call. Every test in the class shares one game, so tests that
 * change shared state save it and restore it in a finally block.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.InGame
import gg.quavitia.graphite.Quads
import gg.quavitia.graphite.Window
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import org.joml.Matrix4f
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

/** The game's GlStateManager calls, through the applied mixin, change what the renderer reads. */
@ExtendWith(InGame::class)
class GlStateManagerTest {
    @Test
    fun blendDepthAndColourMaskChangeTheStateKeyOfTheSameShader() {
        // Read only for its effect: the game must be up before its state is saved below.
        Game.minecraft
        val blend = PipelineState.blendInfo
        // The four factors and the flag are copied by value, because the calls below overwrite the
        // fields of this same blendInfo object.
        val saved = intArrayOf(blend.srcRgbFactor, blend.dstRgbFactor, blend.srcAlphaFactor, blend.dstAlphaFactor)
        val savedBlend = blend.enabled
        val savedDepth = RenderState.depthTest to RenderState.depthMask
        try {
            C_37925375.m_72824863()
            C_37925375.m_21251773()
            C_37925375.m_94091499(false)
            // After these three calls the key's blend and depth fields are both 0, the baseline
            // the changed key is compared against.
            val plain = StateKey.capture("gui_position_color", C_90362304.f_58409821)

            C_37925375.m_94088189()
            // The two-argument form sets the alpha factors to the colour ones.
            C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            C_37925375.m_62426402()
            C_37925375.m_94091499(true)
            C_37925375.m_61633217(true, true, true, false)
            val changed = StateKey.capture("gui_position_color", C_90362304.f_58409821)

            assertNotEquals(plain, changed)
            assertEquals(0, plain.blendState)
            // The packed blend keeps the enable flag in bit 0 and four five-bit factor codes at
            // bits 1, 6, 11 and 16. Here source code 6 and destination code 7 appear once for
            // colour and once for alpha, giving 1 + 12 + 448 + 12288 + 458752 = 471501.
            assertEquals(1 or (6 shl 1) or (7 shl 6) or (6 shl 11) or (7 shl 16), changed.blendState)
            // The key's blend field is the same packed value PipelineState holds at capture time.
            assertEquals(PipelineState.blendState, changed.blendState)
            // Depth goes from 0 to 3, as for the depth-testing world pipelines in PipelinesTest.
            // The mask is 7: red, green and blue in bits 0 to 2, with alpha bit 3 left clear by
            // the false fourth argument.
            assertEquals(listOf(0, 3, 7), listOf(plain.depthState, changed.depthState, changed.colorMask))
        } finally {
            // The mask goes back to all four channels, while blend and depth are written straight
            // from the saved copies rather than through the game's calls.
            C_37925375.m_61633217(true, true, true, true)
            blend.enabled = savedBlend
            blend.srcRgbFactor = saved[0]
            blend.dstRgbFactor = saved[1]
            blend.srcAlphaFactor = saved[2]
            blend.dstAlphaFactor = saved[3]
            RenderState.depthTest = savedDepth.first
            RenderState.depthMask = savedDepth.second
        }
    }

    @Test
    fun aRefusedBlendFactorLeavesTheBlendFunctionAsItWas() {
        Game.minecraft
        val pixels = Window.capture {
            Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight()) {
                Quads.filled(0, 0, 64, 64, 0xFF0000)
                C_37925375.m_94088189()
                C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                // The refused call must throw and leave the factors set just above untouched, and
                // the pixel check below proves it.
                assertThrows<IllegalStateException> { C_37925375.m_12614319(GL11.GL_ONE, 0x9999) }
                Quads.filled(0, 0, 64, 64, 0x00FF00, alpha = 128)
                C_37925375.m_72824863()
            }
        }
        // The half-alpha green over red uses the factors set before the refused call: green 255 ×
        // 128/255 = 128 (0x80) and red 255 × 127/255 = 127 (0x7F), giving 0x7F8000.
        assertEquals(0x7F8000, pixels.rgb(32, 32))
    }

    @Test
    fun pushTranslatePopMovesAndRestoresTheModelView() {
        Game.minecraft
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        // Copied so the final comparison is against the values at this point, whatever object
        // modelView() hands back.
        val before = Matrix4f(RenderSystem.modelView())

        C_37925375.m_55305366()
        C_37925375.m_36201038(1f, 2f, 3f)
        val moved = RenderSystem.modelView().getTranslation(Vector3f())
        // Only the stack the matrix mode selects changes.
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_55305366()
        C_37925375.m_36201038(5f, 5f, 5f)
        C_37925375.m_23590488()
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        // Pushing, translating and popping the projection stack must leave the modelview
        // translation as it was.
        val stillMoved = RenderSystem.modelView().getTranslation(Vector3f())
        C_37925375.m_23590488()

        assertEquals(before.getTranslation(Vector3f()).add(1f, 2f, 3f), moved)
        assertEquals(moved, stillMoved)
        // After the last pop the whole modelview, not only its translation, equals the saved copy.
        assertEquals(before, RenderSystem.modelView())
    }

    @Test
    fun theGameReadsBackTheMatricesItSetAndNothingElse() {
        Game.minecraft
        val out = BufferUtils.createFloatBuffer(16)
        Quads.screen(100, 50) {
            C_37925375.m_36201038(3f, 4f, 5f)
            GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, out)
            // Inside a 100 x 50 screen the modelview already sits 2000 units back, so translating
            // by (3, 4, 5) reads back as (3, 4, -2000 + 5 = -1995).
            assertEquals(Vector3f(3f, 4f, -1995f), Matrix4f(out).getTranslation(Vector3f()))
            GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, out)
            // An orthographic box from 0 to 100 across, 50 to 0 down (y flipped) and depth 1000 to
            // 3000; the last argument selects the zero-to-one depth range.
            val ortho = Matrix4f().setOrtho(0f, 100f, 50f, 0f, 1000f, 3000f, true)
            assertEquals(ortho, Matrix4f(out))
            GL11.glGetFloatv(GL11.GL_CURRENT_COLOR, out)
            // The game never set this query, so it writes nothing and the buffer still holds the
            // projection from the read before.
            assertEquals(ortho, Matrix4f(out))
        }
    }

    @Test
    fun glScaleScalesWhatIsDrawnAfterIt() {
        Game.minecraft
        val pixels = Window.capture {
            Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight()) {
                GL11.glScalef(2f, 2f, 1f)
                Quads.filled(10, 10, 30, 30, 0x00FF00)
            }
        }
        // Scaled by 2 in x and y, the quad from 10 to 30 covers 20 to 60 on screen: 40 × 40 green
        // pixels, with (50, 50) inside.
        assertEquals(0x00FF00, pixels.rgb(50, 50))
        assertEquals(40 * 40, pixels.count(0x00FF00))
    }

    @Test
    fun alphaFogColourAndBindsReachTheirHolders() {
        Game.minecraft
        val savedFunc = RenderSystem.alphaFunc to RenderSystem.alphaRef
        val savedTexture = GLTextureBridge.getBoundTextureId(GLTextureBridge.activeTexture)
        try {
            C_37925375.m_65380947(GL11.GL_GREATER, 0.1f)
            C_37925375.m_65692258()
            // The reference shows up in alphaCutout only while the alpha test is on; switching the
            // test off drops the cutout to 0.
            assertEquals(listOf(GL11.GL_GREATER, 0.1f, 0.1f), listOf(RenderSystem.alphaFunc, RenderSystem.alphaRef, RenderState.alphaCutout))
            C_37925375.m_34926523()
            assertFalse(RenderSystem.isAlphaTestEnabled)
            assertEquals(0f, RenderState.alphaCutout)

            C_37925375.m_95177463()
            assertTrue(RenderSystem.isFogEnabled)
            C_37925375.m_31619385()
            assertFalse(RenderSystem.isFogEnabled)

            // The three-component colour is opaque.
            C_37925375.m_38257475(0.25f, 0.5f, 0.75f)
            val color = RenderState.shaderColor.buffer
            // shaderColor's buffer holds four floats at byte offsets 0, 4, 8 and 12, and the
            // missing alpha comes in as 1.
            assertEquals(listOf(0.25f, 0.5f, 0.75f, 1f), listOf(0, 4, 8, 12).map(color::getFloat))

            // A fresh id from the bridge, so the check can only pass if the bind call reached
            // GLTextureBridge.
            val texture = GLTextureBridge.genTextureId()
            C_37925375.m_20466433(texture)
            assertEquals(texture, GLTextureBridge.getBoundTextureId(GLTextureBridge.activeTexture))
        } finally {
            // The function and texture go back to the saved ones, but the colour is reset to
            // opaque white rather than to a saved value.
            C_37925375.m_65380947(savedFunc.first, savedFunc.second)
            C_37925375.m_64365553(1f, 1f, 1f, 1f)
            C_37925375.m_20466433(savedTexture)
        }
    }

    @Test
    fun fogTurnsAFarQuadTowardsTheFogColourAndLeavesANearOne() {
        Game.minecraft
        val (width, height) = GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight()
        val pixels = Window.capture {
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            // The game's perspective (GLU) builds the matrix and multiplies it in.
            val perspective = Matrix4f().setPerspective(Math.toRadians(90.0).toFloat(), width.toFloat() / height, 1f, 100f)
            GL11.glMultMatrixf(perspective.get(BufferUtils.createFloatBuffer(16)))
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            // Put then flip, so the four fog-colour floats, opaque blue, are read from position 0.
            GL11.glFogfv(GL11.GL_FOG_COLOR, BufferUtils.createFloatBuffer(4).put(floatArrayOf(0f, 0f, 1f, 1f)).flip())
            C_37925375.setFogStart(10f)
            // Fog starts at distance 10 and is full at 20, so the quad 5 away is untouched and the
            // one 50 away is past the end.
            C_37925375.setFogEnd(20f)
            C_37925375.m_95177463()
            // Both show the same size, left of the middle 5 away and right of it 50 away.
            C_37925375.m_36201038(-2f, 0f, -5f)
            Quads.filled(-1, -1, 1, 1, 0xFF0000)
            // Translations add up: (-2, 0, -5) plus (22, 0, -45) puts the second quad at (20, 0,
            // -50), and its half-size of 10 over 50 matches the first quad's 1 over 5.
            C_37925375.m_36201038(22f, 0f, -45f)
            Quads.filled(-10, -10, 10, 10, 0xFF0000)
            C_37925375.m_31619385()
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
        }
        // With a 90-degree vertical field, the on-screen offset is x / distance × height / 2. That
        // gives -2/5 → -height/5 for the near red quad and 20/50 → +height/5 for the far one,
        // which fog has turned fully blue.
        assertEquals(0xFF0000, pixels.rgb(width / 2 - height / 5, height / 2))
        assertEquals(0x0000FF, pixels.rgb(width / 2 + height / 5, height / 2))
    }

    @Test
    fun withCullOnAQuadFacingAwayIsNotDrawn() {
        Game.minecraft
        val pixels = Window.capture {
            Quads.screen(GraphiteInterop.swapchainWidth(), GraphiteInterop.swapchainHeight()) {
                C_37925375.enableCull()
                Quads.filled(10, 10, 30, 30, 0x00FF00)
                // Turned about the vertical axis, the next one faces away, at x 40 to 60.
                C_37925375.m_51248307(180f, 0f, 1f, 0f)
                Quads.filled(-60, 10, -40, 30, 0x00FF00)
                C_37925375.disableCull()
            }
        }
        assertEquals(0x00FF00, pixels.rgb(20, 20))
        // Only the first 20 × 20 quad reaches the window; the turned one adds no pixel.
        assertEquals(20 * 20, pixels.count(0x00FF00))
    }
}
