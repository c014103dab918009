package net.gallavik.xtalk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointerTest {
    private val p = VoiceProfile.NORMAL
    private val ep = Endpointer(p).apply { feed(0f, 0, Endpointer.CALIBRATION_MS) }

    /** from 부터 until 앞까지 20 ms 마다 level 을 먹이고, 나온 사건을 시각과 함께 돌려준다. */
    private fun Endpointer.feed(level: Float, from: Long, until: Long, each: (Long) -> Unit = {}) =
        (from until until step 20).mapNotNull { t -> push(level, t).also { each(t) }?.let { t to it } }

    @Test
    fun calibrationAndShortClicksNeverStart() {
        assertEquals(emptyList<Any>(), Endpointer(p).feed(0.3f, 0, 700))
        assertEquals(emptyList<Any>(), ep.feed(0.3f, 700, 800) + ep.feed(0f, 800, 2000))
    }

    @Test
    fun silenceEndsSpeechOrDiscardsAShortOne() {
        assertEquals(
            listOf(900L to VoiceEvent.SpeechStart(700, false), 3100L to VoiceEvent.Endpoint("silence", 800)),
            ep.feed(0.3f, 700, 1500) + ep.feed(0f, 1500, 4000),
        )
        assertEquals(
            listOf(4200L to VoiceEvent.SpeechStart(4000, false), 5860L to VoiceEvent.Discard(260)),
            ep.feed(0.3f, 4000, 4260) + ep.feed(0f, 4260, 7000),
        )
    }

    @Test
    fun maxLengthForcesAnEndpoint() {
        val events = ep.feed(0.3f, 700, 700 + p.maxUtteranceMs + 20)
        assertEquals(700 + p.maxUtteranceMs to VoiceEvent.Endpoint("max-length", p.maxUtteranceMs), events.last())
    }

    @Test
    fun extendMovesTheDeadlineUpToItsCap() {
        val once = ep.feed(0.3f, 700, 1500) + ep.feed(0f, 1500, 1520) { ep.extend(it, open = true) } + ep.feed(0f, 1520, 4000)
        assertEquals(1500 + p.endpointMs + p.extendMs to VoiceEvent.Endpoint("silence", 800), once.last())
        val every = ep.feed(0.3f, 4000, 4800) + ep.feed(0f, 4800, 9000) { ep.extend(it, open = false) }
        assertEquals(4800 + p.maxEndpointMs to VoiceEvent.Endpoint("silence", 800), every.last())
    }

    @Test
    fun duckedStartsNeedBargeLevelAndHoldPauses() {
        ep.setDucked(true, 700)
        assertEquals(emptyList<Any>(), ep.feed(0.05f, 700, 2000))
        assertEquals(listOf(2340L to VoiceEvent.SpeechStart(2000, true)), ep.feed(0.1f, 2000, 2360))

        val fresh = Endpointer(p).apply { feed(0f, 0, 700) }
        fresh.hold(700, 500)
        assertEquals(listOf(1400L to VoiceEvent.SpeechStart(1200, false)), fresh.feed(0.3f, 700, 1420))
    }

    @Test
    fun openEndedByTailUnlessPunctuated() {
        assertTrue(isOpenEnded("밥을 먹고 나서는"))
        assertTrue(isOpenEnded("그리고"))
        assertFalse(isOpenEnded("그리고."))
        assertFalse(isOpenEnded("안녕하세요"))
        assertFalse(isOpenEnded(" "))
    }
}
