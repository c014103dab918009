package net.gallavik.xtalk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before
    fun clear() = Session.replaceTurns(emptyList())

    @Test
    fun addTurnDropsARepeatedIdKeepsTimeOrderAndTrims() {
        Session.addTurn(Turn("a", "둘", 2, fromPc = false))
        Session.addTurn(Turn("b", "하나", 1, fromPc = false))
        Session.addTurn(Turn("a", "다른 글", 3, fromPc = false))
        assertEquals(listOf("b" to "하나", "a" to "둘"), Session.turns.value.map { it.id to it.text })
        (10L..80L).forEach { Session.addTurn(Turn("t$it", "", it, fromPc = true)) }
        assertEquals(60, Session.turns.value.size)
        assertEquals("t21", Session.turns.value.first().id)
    }

    @Test
    fun unansweredUntilAReplyOrALaterPcTurn() {
        val question = Turn("q", "질문", 10, fromPc = false)
        Session.replaceTurns(listOf(question, Turn("old", "이전 답", 5, fromPc = true)))
        assertEquals(listOf("old", "q"), Session.turns.value.map { it.id })
        assertEquals(question, Session.unanswered())
        Session.replaceTurns(listOf(question, Turn("r", "답", 9, fromPc = true, replyTo = "q")))
        assertNull(Session.unanswered())
        Session.replaceTurns(listOf(question, Turn("r", "답", 11, fromPc = true)))
        assertNull(Session.unanswered())
    }
}
