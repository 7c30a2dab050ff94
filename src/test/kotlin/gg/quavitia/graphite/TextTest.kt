/*
 * Checks text handling in the game: sign lines are formatted once and cached unless a line is
 * being edited, a component's formatted string joins its siblings with their style codes, and an
 * entity's hover event carries its id, type and name and is built once. The test doubles count
 * format calls and note whether entity recording was on when formatting ran.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.render.entity.GraphiteEntityState
import gg.quavitia.graphite.render.text.SignTextCache
import net.minecraft.unmapped.C_22460678
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_47749898
import net.minecraft.unmapped.C_64763561
import net.minecraft.unmapped.C_69136080
import net.minecraft.unmapped.C_72103717
import net.minecraft.unmapped.C_95231345
import net.minecraft.unmapped.ChatStyle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(InGame::class)
class TextTest {
    @Test
    fun aSignFormatsItsLinesOnceUnlessOneIsBeingEdited() {
        val line = Line("hello")
        val sign = C_22460678().apply { signText[0] = line }
        GraphiteEntityState.beginFrame()
        try {
            // Two renders of the same sign inside one recorded frame format its line only once.
            repeat(2) { C_64763561().m_07188493(sign, 0.0, 0.0, 0.0, 0f, -1) }
            assertTrue(GraphiteEntityState.isRecording())
        } finally {
            GraphiteEntityState.endFrame()
        }
        assertEquals(1, line.formats)
        // The single format ran while recording was off.
        assertFalse(line.recordingWhileFormatted)
        assertEquals("hello", SignTextCache.get(line))

        val edited = Line("edit")
        sign.signText[0] = edited
        sign.f_23440166 = 0
        repeat(2) { C_64763561().m_07188493(sign, 0.0, 0.0, 0.0, 0f, -1) }
        assertEquals(2, edited.formats)
        assertNull(SignTextCache.get(edited))
    }

    @Test
    fun aComponentsFormattedStringHoldsItsSiblingsWithTheirCodes() {
        val text = C_69136080("a")
        val red = Styled("b", "\u00a7c").apply { m_45452323().add(Styled("c", "\u00a7l")) }
        text.m_45452323().add(red)

        // Each part ends with §r and each sibling's text follows its own code: a, then §c before
        // b, then §l before c.
        assertEquals("a\u00a7r\u00a7cb\u00a7r\u00a7lc\u00a7r", text.m_42269114())
    }

    @Test
    fun anEntitysHoverEventCarriesItsIdTypeAndNameAndIsBuiltOnce() {
        // The type name comes from this registry; Unnamed has no entry, so its event leaves type
        // out.
        C_72103717.names[Pig::class.java] = "Pig"
        val pig = Pig()
        val event = pig.hover()

        assertEquals(C_47749898.C_56863378.f_64512803, event.action)
        assertEquals("{id:\"${pig.m_90846921()}\",type:\"Pig\",name:\"entity\"}", event.value.m_88189027())
        // A second call returns the same event object.
        assertSame(event, pig.hover())
        val unnamed = Unnamed()
        assertEquals("{id:\"${unnamed.m_90846921()}\",name:\"entity\"}", unnamed.hover().value.m_88189027())
    }

    /**
     * Counts format calls and records whether recording was on at the latest one.
     */
    private class Line(private val text: String) : C_95231345 {
        var formats = 0
        var recordingWhileFormatted = true

        override fun m_42269114(): String {
            formats++
            recordingWhileFormatted = GraphiteEntityState.isRecording()
            return text
        }

        override fun m_07293437() = ChatStyle()
        override fun m_88189027() = text
        override fun m_45452323() = mutableListOf<C_95231345>()
    }

    private class Styled(text: String, private val code: String) : C_69136080(text) {
        override fun m_07293437() = object : ChatStyle() {
            override fun m_14407900() = code
        }
    }

    private open class Pig : C_42232651() {
        fun hover(): C_47749898 = m_25381068()
    }

    private class Unnamed : Pig()
}
