/*
 * Drives the real MainActivity under Robolectric, with a scripted audio source and shadowed speech
 * recognizer, text-to-speech and toasts, and follows Session from a mic click through listening,
 * waiting, a recorded turn and a spoken reply. Session is shared process state, so turns are
 * cleared before each test and Quit is clicked after it, stopping the voice loop and PcLink.
 */
package net.gallavik.xtalk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceLoopTest {
    /**
     * setup() runs create, start and resume, so every binding and the first update check run for
     * each test instance.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val mic = activity.findViewById<Button>(R.id.mic)

    @Before
    fun clear() = Session.replaceTurns(emptyList())

    @After
    fun quit() = activity.findViewById<Button>(R.id.quit).performClick().let {}

    /** 20 ms 프레임마다: 1초는 조용히(보정), loudMs 동안 크게, 그 뒤는 다시 조용히. */
    private fun talk(loudMs: Int) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Counts reads; each read is treated as one 20 ms frame whatever its size.
        var frames = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val ms = frames++ * 20
                // With loudMs = 300, reads 50 to 64 (1000 to 1280 ms) are loud, 15 frames; with
                // 1000, reads 50 to 99.
                audioData.fill(if (ms in 1000 until 1000 + loudMs) 8000 else 30, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        // Permission is granted first, so this click goes straight to startVoice.
        mic.performClick()
    }

    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun speechBecomesATurnAndTheReplyIsSpoken() {
        talk(loudMs = 1000)
        // 발화 시작에 인식기가 듣기 시작한다. LISTENING 은 한 번의 idle 안에 WAITING 으로 지나갈 수 있다.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Waits until the loop has started the recognizer.
        waitUntil { recognizer.lastRecognizerIntent != null }
        recognizer.triggerOnPartialResults(results("내일 회의"))
        waitUntil { activity.text(R.id.heard) == "내일 회의" }
        waitUntil { Session.state.value == MicState.WAITING }
        recognizer.triggerOnResults(results("내일 회의 몇 시야"))
        // single() also checks that exactly one turn was recorded from the final result.
        val turn = Session.turns.value.single()
        assertEquals("내일 회의 몇 시야" to false, turn.text to turn.fromPc)

        // replyTo ties the PC turn to the user's turn as its answer; afterwards the loop speaks it
        // and returns to ARMED.
        Session.addTurn(Turn("p1", "열 시입니다", System.currentTimeMillis() + 1, fromPc = true, replyTo = turn.id))
        waitUntil { Session.state.value == MicState.ARMED }
        assertEquals("열 시입니다", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun aShortBurstIsDiscardedAndARefusedMicNeverStarts() {
        talk(loudMs = 300)
        // A 300 ms burst is too short to become a turn, so the loop reports a discard and stays
        // ARMED.
        waitUntil { Session.diag.value.startsWith("Discard") }
        assertEquals(MicState.ARMED, Session.state.value)
        assertEquals(emptyList<Turn>(), Session.turns.value)
        // voice is non-null here, so this click stops the loop.
        mic.performClick()

        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        // Robolectric does not answer the request itself, so the denial is delivered by hand with
        // request code 1.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(MicState.OFF, Session.state.value)
        assertEquals(activity.getString(R.string.mic_permission_needed), ShadowToast.getTextOfLatestToast())
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
