package net.gallavik.xtalk

/** 한국어 발화 말미가 "..." 로 남을 가능성이 높은 접속사·조사·연결어미. */
private val OPEN_TAILS = listOf(
    "그리고", "그래서", "그런데", "근데", "하지만", "그러니까", "그러면", "그럼",
    "아니", "음", "어", "저기", "뭐", "이제", "일단", "만약", "왜냐하면",
    "은", "는", "이", "가", "을", "를", "에서", "으로", "로", "와", "과",
    "하고", "이랑", "랑", "보다", "까지", "부터", "한테", "에게", "의",
    "해서", "하면", "인데", "는데", "지만", "거든", "니까", "려고", "면서",
)

/** 어절 전체일 때만 열린 것으로 보는 한 음절 간투사 — "먹었어"·"했음" 같은 반말 종결은 닫힌 발화다. */
private val WHOLE_WORD_TAILS = setOf("음", "어", "뭐")

/** 발화가 접속사·조사 따위로 "열린 채" 잘렸는지 — "..." 표기 대상인지. */
fun isOpenEnded(text: String?): Boolean {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return false
    // Terminal punctuation marks a finished sentence, so it is never treated as open even if the
    // last word is a listed tail.
    if (t.last() in ".!?。？！") return false
    // Only the last whitespace-separated word is checked. For "밥을 먹고 나서는" that word is "나서는",
    // which ends in the tail "는".
    val last = t.split("\\s+".toRegex()).last()
    // 마지막 어절이 꼬리와 같거나, 그보다 길면서 그 꼬리로 끝나면 열린 발화 (간투사는 같을 때만)
    return OPEN_TAILS.any { last == it || (it !in WHOLE_WORD_TAILS && last.length > it.length && last.endsWith(it)) }
}

/**
 * 프레임 엔드포인터 — 레벨을 먹이면 VoiceEvent를 뱉는다. 시작 지연 · 종결감지 · 연장 전부 여기서.
 */
class Endpointer(profile: VoiceProfile) {

    enum class State { IDLE, RISING, SPEECH, TRAILING }

    // @Volatile — 다른 스레드에서 프로파일을 바꿔 끼울 수 있으므로 가시성을 보장해 둔다.
    @Volatile var profile: VoiceProfile = profile
    var state = State.IDLE
        private set
    private var floor = profile.floorMin
    var ducked = false
        private set

    private var calibratedUntil = 0L
    private var riseSince = 0L
    private var speechSince = 0L
    private var silenceSince = 0L
    private var deadline = 0L
    private var heldUntil = 0L
    private var lastLevel = 0f

    val speechStartedAt: Long get() = speechSince

    init {
        // This counts the calibration window from time 0. Calling reset(now) with the caller's
        // clock restarts it from that time.
        reset(0L, keepFloor = false)
    }

    fun reset(now: Long, keepFloor: Boolean = false) {
        state = State.IDLE
        if (!keepFloor) {
            floor = profile.floorMin
            calibratedUntil = now + CALIBRATION_MS
        }
        riseSince = 0
        speechSince = 0
        silenceSince = 0
        deadline = 0
        heldUntil = 0
        lastLevel = 0f
    }

    fun setDucked(on: Boolean, now: Long) {
        if (ducked == on) return
        ducked = on
        // An utterance already in SPEECH or TRAILING keeps running. Only a pending rise is
        // dropped, because the start threshold changes with ducking.
        if (state != State.SPEECH && state != State.TRAILING) {
            state = State.IDLE
            riseSince = 0
        }
        if (on) hold(now, profile.ttsGuardMs) // 남은 TTS 꼬리를 자기 말로 시작하지 않게
    }

    /** 주어진 시간만큼 판정을 멈춘다. */
    fun hold(now: Long, ms: Long = profile.ttsGuardMs) {
        heldUntil = now + ms
        if (state == State.RISING) {
            state = State.IDLE
            riseSince = 0
        }
    }

    // 시작 임계 = 유효 바닥 × 배수(TTS 재생 중이면 바지인 배수), 상한 CEILING
    private fun onThreshold(): Float {
        val mul = if (ducked) profile.bargeMul else profile.onMul
        // Capped at CEILING, so a noisy floor can never push the threshold above 0.9.
        return (effectiveFloor() * mul).coerceAtMost(CEILING)
    }

    private fun offThreshold(): Float = (effectiveFloor() * profile.offMul).coerceAtMost(CEILING)

    /** 유효 바닥 — 프로파일 바닥과 MAX_FLOOR 사이로 묶는다. */
    private fun effectiveFloor() = floor.coerceIn(profile.floorMin, MAX_FLOOR)

    fun floorNow(): Float = effectiveFloor()
    fun thresholdNow(): Float = onThreshold()
    fun levelNow(): Float = lastLevel

    /** 미터: 0~1 (lastLevel / 시작 임계 × 0.7). */
    fun meter(): Float {
        val t = onThreshold()
        if (t <= 0f) return 0f
        // A level equal to the start threshold reads 0.7. For example, level 0.05 against
        // threshold 0.1 gives 0.35.
        return ((lastLevel / t) * 0.7f).coerceIn(0f, 1f)
    }

    private val holdMs get() = if (ducked) profile.bargeStartMs else profile.speechStartMs

    /** 레벨 한 프레임을 평가한다. */
    fun push(level: Float, now: Long): VoiceEvent? {
        lastLevel = level
        // lastLevel is recorded before the hold check, so the meter keeps moving during a hold.
        if (now < heldUntil) return null

        val inCalibration = now < calibratedUntil
        // 발화 중이 아닐 때만 바닥 레벨을 추적한다. 캘리브레이션 중엔 빠르게(0.25), 평소엔 느리게(0.02).
        // TTS 재생(ducked) 중엔 바닥을 동결한다.
        if ((state == State.IDLE || state == State.RISING) && !ducked && (inCalibration || level < onThreshold())) {
            val a = if (inCalibration) 0.25f else 0.02f
            // This is an exponential average. From floor 0.02 and level 0.10 in calibration: 0.02
            // + 0.08 × 0.25 = 0.04.
            floor += (level - floor) * a
            if (floor < profile.floorMin) floor = profile.floorMin
        }

        // 캘리브레이션 중엔 새 발화를 시작하지 않는다.
        if (inCalibration) {
            if (state == State.RISING) {
                state = State.IDLE
                riseSince = 0
            }
            // Calibration only blocks new starts. An utterance in SPEECH or TRAILING is still
            // evaluated.
            if (state == State.IDLE) return null
        }

        return when (state) {
            State.IDLE -> {
                if (level >= onThreshold()) {
                    state = State.RISING
                    riseSince = now
                }
                null
            }
            State.RISING -> when {
                // A burst that falls below the stop threshold before holdMs has passed never
                // produces SpeechStart.
                level < offThreshold() -> {
                    state = State.IDLE // 클릭·팝 차단
                    riseSince = 0
                    null
                }
                now - riseSince >= holdMs -> {
                    state = State.SPEECH
                    // The utterance is dated from the first loud frame, so its duration includes
                    // the rising period.
                    speechSince = riseSince
                    silenceSince = 0
                    deadline = 0
                    VoiceEvent.SpeechStart(riseSince, ducked)
                }
                else -> null
            }
            State.SPEECH -> when {
                now - speechSince >= profile.maxUtteranceMs -> {
                    // 발화 상한 도달 — 강제 endpoint
                    val dur = now - speechSince
                    // keepFloor keeps the learned floor between utterances and skips
                    // recalibration.
                    reset(now, keepFloor = true)
                    VoiceEvent.Endpoint("max-length", dur)
                }
                level < offThreshold() -> {
                    state = State.TRAILING
                    silenceSince = now
                    deadline = now + profile.endpointMs
                    null
                }
                else -> null
            }
            State.TRAILING -> when {
                level >= onThreshold() -> {
                    state = State.SPEECH // 재개
                    silenceSince = 0
                    deadline = 0
                    VoiceEvent.SpeechResume
                }
                now >= deadline -> {
                    // 발화 길이 = 시작부터 침묵 시작까지
                    val dur = silenceSince - speechSince
                    val ev = if (dur >= profile.minSpeechMs)
                        VoiceEvent.Endpoint("silence", dur)
                    else
                        VoiceEvent.Discard(dur)
                    reset(now, keepFloor = true)
                    ev
                }
                else -> null
            }
        }
    }

    /**
     * 끝이 열려 보이는 발화는 종결감지를 연장한다("...").
     * TRAILING 중에만 적용하며, 열리지 않은 발화는 종결 대기 60%·연장 절반만 준다.
     * 상한은 침묵 시작 + maxEndpointMs.
     */
    fun extend(now: Long, open: Boolean) {
        if (state != State.TRAILING) return
        val x = if (open) profile.extendMs else profile.extendMs / 2
        val wait = if (open) profile.endpointMs else profile.endpointMs * 6 / 10
        // The deadline is capped at silenceSince + maxEndpointMs. Example: now 1200, endpointMs
        // 800, extendMs 600, not open: 1200 + 480 + 300 = 1980.
        deadline = minOf(maxOf(deadline, now + wait + x), silenceSince + profile.maxEndpointMs)
    }

    companion object {
        const val CALIBRATION_MS = 700L
        // 임계 상한
        const val CEILING = 0.9f
        // 유효 바닥 상한
        const val MAX_FLOOR = 0.12f
    }
}
