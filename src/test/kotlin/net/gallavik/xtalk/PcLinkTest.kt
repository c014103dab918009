package net.gallavik.xtalk

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PcLinkTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val base = "http://127.0.0.1:$port"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun clear() = Session.replaceTurns(emptyList())

    @After
    fun quit() = activity.findViewById<Button>(R.id.quit).performClick().let {}

    private fun apply(address: String) {
        activity.findViewById<EditText>(R.id.server).setText(address)
        activity.findViewById<Button>(R.id.apply).performClick()
    }

    private fun dotColor() = activity.findViewById<View>(R.id.dot).backgroundTintList?.defaultColor

    @Test
    fun applyConnectsSendsTurnsAndShowsTheReply() {
        val agent = ProcessBuilder("python3", "stubs/pc_agent.py", "$port").start()
        try {
            apply(" $base ")
            val channel = activity.findViewById<Spinner>(R.id.channel)
            waitUntil { dotColor() == activity.getColor(R.color.ok) && channel.selectedItem == "default" }

            val turn = Turn("u1", "오늘 일정 알려 줘", System.currentTimeMillis(), fromPc = false)
            Session.addTurn(turn)
            PcLink.say(turn)
            waitUntil { URL("$base/poll?channel=default").readText().contains("\"u1\"") }

            (URL("$base/reply").openConnection() as HttpURLConnection).run {
                doOutput = true
                outputStream.use { it.write("""{"channel": "default", "text": "세 시에 회의가 있습니다"}""".toByteArray()) }
                assertEquals(200, responseCode)
            }
            waitUntil { activity.text(R.id.log).endsWith("PC: 세 시에 회의가 있습니다") }
            assertNull(Session.unanswered())
        } finally {
            agent.destroy()
        }
    }

    @Test
    fun nothingListeningLeavesItDisconnectedWithAReason() {
        apply(base)
        waitUntil { Session.diag.value.startsWith("PC 연결 실패") }
        assertFalse(Session.connected.value)
        assertEquals(activity.getColor(R.color.warn), dotColor())
    }
}
