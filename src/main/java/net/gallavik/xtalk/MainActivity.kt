/*
 * Builds the main screen by collecting Session, PcLink and Updater flows on one main-thread scope
 * and writing each value into a view, while button, spinner and radio listeners push choices back
 * into Session, PcLink, SharedPreferences and Updater. The voice loop exists only while `voice` is
 * non-null, so the mic button toggles it and asks for RECORD_AUDIO first when it is missing.
 * Installing re-runs the update check with a fresh gate before downloading. onDestroy stops the
 * voice loop and PcLink before cancelling the scope, which ends every collector and the agent
 * clock loop.
 */
package net.gallavik.xtalk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import net.gallavik.xtalk.update.UpdateGate
import net.gallavik.xtalk.update.UpdateStatus
import net.gallavik.xtalk.update.Updater

/**
 * 메인 화면 — Session·Updater 의 상태를 뷰에 묶고 마이크, PC 주소, 감도, 업데이트, 종료를 받는다.
 */
class MainActivity : Activity() {
    /**
     * Runs on the main dispatcher, so collectors may touch views directly; it is cancelled only in
     * onDestroy.
     */
    private val scope = MainScope()
    /**
     * Null means the loop is off; the mic click decides stop or start from this field, not from
     * Session.state.
     */
    private var voice: VoiceLoop? = null
    /** 마지막 설치 시도의 실패 사유 — 상태 바인딩이 덮어쓰지 않게 흐름으로 둔다. */
    private val installFailure = MutableStateFlow<String?>(null)
    /**
     * Lazy because the Activity's context is not usable at construction time; the first read
     * happens inside onCreate.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val mic = findViewById<Button>(R.id.mic)
        bind(Session.state) {
            // Only OFF shows the start label; every other state, ARMED included, offers stop.
            mic.setText(if (it == MicState.OFF) R.string.start else R.string.stop)
            // getValue throws for a MicState missing from STATE_COLORS, so a new state needs a
            // colour there.
            mic.backgroundTintList = ColorStateList.valueOf(getColor(STATE_COLORS.getValue(it)))
        }
        mic.setOnClickListener {
            when {
                voice != null -> stopVoice()
                // A running loop is stopped before any permission check; starting goes straight
                // ahead only if the permission is already granted.
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startVoice()
                else -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            }
        }
        val heard = findViewById<TextView>(R.id.heard)
        val levels = findViewById<TextView>(R.id.levels)
        val diag = findViewById<TextView>(R.id.diag)
        val meter = findViewById<ProgressBar>(R.id.meter)
        bind(Session.heard) { heard.text = it }
        bind(Session.levels) { levels.text = it }
        bind(Session.diag) { diag.text = it }
        // Scaled by 100 and truncated, so 0.427 shows as 42.
        bind(Session.meter) { meter.progress = (it * 100).toInt() }

        val scroll = findViewById<ScrollView>(R.id.scroll)
        val log = findViewById<TextView>(R.id.log)
        bind(Session.turns) { turns ->
            log.text = turns.joinToString("\n") {
                // The trailing `+ if` binds only to the else branch, so only the user's own turns
                // get "..." when isOpenEnded holds, e.g. "나: 내일..."; PC turns never do.
                if (it.fromPc) "PC: ${it.text}" else "나: ${it.text}" + if (isOpenEnded(it.text)) "..." else ""
            }
            // Posted so the scroll runs after the new text is laid out and reaches the real
            // bottom.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }

        // 연결 점: 연결됨 ok, 주소는 있는데 안 닿으면 warn, 주소가 없으면 idle.
        val dot = findViewById<View>(R.id.dot)
        bind(combine(Session.connected, PcLink.address) { on, address -> if (on) R.color.ok else if (address.isNotEmpty()) R.color.warn else R.color.idle }) {
            dot.backgroundTintList = ColorStateList.valueOf(getColor(it))
        }
        val pcstat = findViewById<TextView>(R.id.pcstat)
        // Polls once a second because elapsed time changes without any flow emitting; 0 means no
        // agent yet, and seen 4500 ms ago shows 4 seconds through integer division.
        scope.launch {
            while (true) {
                val seen = Session.agentLastSeen.value
                pcstat.text = if (seen == 0L) "에이전트: 아직 없음" else "에이전트: ${(System.currentTimeMillis() - seen) / 1000}초 전"
                delay(1000)
            }
        }

        val channel = findViewById<Spinner>(R.id.channel)
        val channels = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
        channel.adapter = channels
        // Refills the adapter on every emission, then reselects Session.channel by name; if no
        // name matches, the selection is left unchanged.
        bind(Session.channels) { list ->
            channels.clear()
            channels.addAll(list.map { it.name })
            list.indexOfFirst { it.name == Session.channel.value }.takeIf { it >= 0 }?.let(channel::setSelection)
        }
        channel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // A null item leaves the channel unchanged.
                Session.setChannel(channels.getItem(position) ?: return)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // 감도: 저장된 id 를 byId 로 읽어(모르는 id 는 DRIVING) 세션과 라디오에 반영한다.
        val profiles = mapOf(R.id.p_quiet to VoiceProfile.QUIET, R.id.p_normal to VoiceProfile.NORMAL, R.id.p_driving to VoiceProfile.DRIVING)
        // Button labels come from the enum, so the layout's own text is replaced.
        profiles.forEach { (id, profile) -> findViewById<RadioButton>(id).text = profile.label }
        val profile = VoiceProfile.byId(prefs.getString(KEY_PROFILE, null))
        Session.setProfileId(profile.id)
        val group = findViewById<RadioGroup>(R.id.profiles)
        // first() would throw if byId returned a profile absent from the map.
        group.check(profiles.entries.first { it.value == profile }.key)
        // Attached after check(), so the initial selection does not write the preference again.
        group.setOnCheckedChangeListener { _, id ->
            val checked = profiles[id] ?: return@setOnCheckedChangeListener
            Session.setProfileId(checked.id)
            prefs.edit().putString(KEY_PROFILE, checked.id).apply()
        }

        val server = findViewById<EditText>(R.id.server)
        server.setText(prefs.getString(KEY_SERVER, ""))
        // Connects at startup with the saved address, which is "" until Apply is first pressed.
        PcLink.connect(server.text.toString())
        findViewById<Button>(R.id.apply).setOnClickListener {
            val address = server.text.toString().trim()
            // Stored trimmed, so the next launch reconnects with the same cleaned address.
            prefs.edit().putString(KEY_SERVER, address).apply()
            PcLink.connect(address)
        }

        val updateBar = findViewById<View>(R.id.updateBar)
        val updateText = findViewById<TextView>(R.id.updateText)
        val updateBtn = findViewById<Button>(R.id.updateBtn)
        // Priority in the text: a non-negative progress wins over a failure message, and a failure
        // wins over the status text.
        bind(combine(Updater.status, Updater.progress, installFailure, ::Triple)) { (status, progress, failure) ->
            updateBar.visibility =
                if (status == UpdateStatus.Idle || status == UpdateStatus.UpToDate) View.GONE else View.VISIBLE
            // Held also shows the button; pressing it re-checks and downloads only if the status
            // has since become Available.
            updateBtn.visibility = if (status is UpdateStatus.Available || status is UpdateStatus.Held) View.VISIBLE else View.GONE
            updateText.text = when {
                progress >= 0 -> "내려받는 중 $progress%"
                failure != null -> failure
                status is UpdateStatus.Available -> "새 버전 ${status.manifest.versionName}"
                status is UpdateStatus.Held -> status.reason
                status is UpdateStatus.Failed -> "업데이트 확인 실패: ${status.reason}"
                else -> ""
            }
        }
        // 설치 직전에 관문을 다시 본다.
        updateBtn.setOnClickListener {
            scope.launch {
                // Cleared first so an old failure does not hide the fresh status.
                installFailure.value = null
                // The gate is rebuilt from the current session, and the status is read only after
                // check returns.
                Updater.check(this@MainActivity, gate())
                val status = Updater.status.value
                if (status is UpdateStatus.Available) {
                    // A non-null result is a failure message kept until the next attempt; null
                    // leaves it cleared.
                    Updater.downloadAndInstall(this@MainActivity, status.manifest)?.let { installFailure.value = it }
                }
            }
        }
        // One check per creation, using the gate as it stands at startup.
        scope.launch { Updater.check(this@MainActivity, gate()) }

        findViewById<Button>(R.id.quit).setOnClickListener {
            // onDestroy calls stopAll again; the voice part is then a no-op because voice is
            // already null.
            stopAll()
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (requestCode != REQ_MIC) return
        // An empty results array, such as a cancelled request, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startVoice()
        } else {
            Toast.makeText(this, R.string.mic_permission_needed, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Stops work before cancelling the scope, so collectors still run while the loop shuts
        // down.
        stopAll()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * A snapshot: any state other than OFF counts as a running session, and a non-null
     * Session.unanswered() as awaiting an answer.
     */
    private fun gate() = UpdateGate(
        sessionOn = Session.state.value != MicState.OFF,
        awaitingAnswer = Session.unanswered() != null,
    )

    private fun startVoice() {
        voice = VoiceLoop(this).also { it.start() }
    }

    private fun stopVoice() {
        voice?.stop()
        voice = null
    }

    private fun stopAll() {
        stopVoice()
        PcLink.stop()
    }

    /** 흐름을 메인 스레드에서 모아 뷰에 반영한다. */
    private fun <T> bind(flow: Flow<T>, show: (T) -> Unit) {
        // Collection runs until the scope is cancelled in onDestroy.
        scope.launch { flow.collect { show(it) } }
    }

    companion object {
        private const val PREFS = "xtalk"
        private const val KEY_PROFILE = "profile"
        private const val KEY_SERVER = "server"
        /**
         * VoiceLoopTest passes this code as the literal 1.
         */
        private const val REQ_MIC = 1

        /**
         * Must hold every MicState that Session.state can emit, since the mic binding reads it
         * with getValue.
         */
        private val STATE_COLORS = mapOf(
            MicState.OFF to R.color.idle,
            MicState.ARMED to R.color.ok,
            MicState.LISTENING to R.color.warn,
            MicState.WAITING to R.color.amber,
            MicState.SPEAKING to R.color.cyan,
        )
    }
}
