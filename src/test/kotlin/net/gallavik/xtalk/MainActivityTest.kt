package net.gallavik.xtalk

import android.widget.Button
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun screenShowsSessionKeepsProfileAndQuits() {
        Session.replaceTurns(listOf(Turn("u1", "내일 회의는", 1, fromPc = false), Turn("p1", "몇 시인가요?", 2, fromPc = true)))
        Session.setHeard("들리는 말")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.text(R.id.heard) == "들리는 말" }
        assertEquals("나: 내일 회의는...\nPC: 몇 시인가요?", activity.text(R.id.log))
        assertEquals(activity.getString(R.string.start), activity.text(R.id.mic))

        activity.findViewById<RadioButton>(R.id.p_quiet).performClick()
        assertEquals(VoiceProfile.QUIET.id, Session.profileId.value)
        Session.setProfileId(VoiceProfile.NORMAL.id)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(VoiceProfile.QUIET.id, Session.profileId.value)
        assertTrue(again.findViewById<RadioButton>(R.id.p_quiet).isChecked)

        again.findViewById<Button>(R.id.quit).performClick()
        assertTrue(again.isFinishing)
    }
}
