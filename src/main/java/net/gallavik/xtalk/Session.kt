package net.gallavik.xtalk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 인프로세스 세션 상태.
 */
object Session {
    private const val MAX_TURNS = 60

    private val _state = MutableStateFlow(MicState.OFF)
    val state: StateFlow<MicState> = _state.asStateFlow()

    /** 턴 목록, 시간순. */
    private val _turns = MutableStateFlow<List<Turn>>(emptyList())
    val turns: StateFlow<List<Turn>> = _turns.asStateFlow()

    /** STT 중간 결과. */
    private val _heard = MutableStateFlow("")
    val heard: StateFlow<String> = _heard.asStateFlow()

    /** 입력 레벨 미터 0..1. */
    private val _meter = MutableStateFlow(0f)
    val meter: StateFlow<Float> = _meter.asStateFlow()

    /** 진단 문자열. */
    private val _diag = MutableStateFlow("")
    val diag: StateFlow<String> = _diag.asStateFlow()

    /** 레벨 표시 문자열. */
    private val _levels = MutableStateFlow("")
    val levels: StateFlow<String> = _levels.asStateFlow()

    /** 에이전트가 마지막으로 보인 시각(ms). 0=아직 없음. */
    private val _agentLastSeen = MutableStateFlow(0L)
    val agentLastSeen: StateFlow<Long> = _agentLastSeen.asStateFlow()

    /** 서버 연결 상태. */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /** 음성 검출 프로파일 id. 기본 드라이빙. */
    private val _profileId = MutableStateFlow(VoiceProfile.DRIVING.id)
    val profileId: StateFlow<String> = _profileId.asStateFlow()

    private val _channel = MutableStateFlow("default")
    val channel: StateFlow<String> = _channel.asStateFlow()

    private val _channels = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val channels: StateFlow<List<ChannelInfo>> = _channels.asStateFlow()

    fun setState(s: MicState) { _state.value = s }
    fun setHeard(s: String) { _heard.value = s }
    fun setMeter(v: Float) { _meter.value = v }
    fun setDiag(s: String) { _diag.value = s }
    fun setLevels(s: String) { _levels.value = s }
    /** 에이전트가 보인 시각을 기록한다 — 0 이하는 무시. */
    fun setAgentLastSeen(ts: Long) { if (ts > 0) _agentLastSeen.value = ts }
    fun setConnected(v: Boolean) { _connected.value = v }
    fun setProfileId(id: String) { _profileId.value = id }
    fun setChannel(name: String) { _channel.value = name }
    fun setChannels(list: List<ChannelInfo>) { _channels.value = list }

    /** 턴 목록 전량 교체 — 시간순 정렬 후 최근 MAX_TURNS개만 남긴다. */
    fun replaceTurns(list: List<Turn>) {
        // Sorting before takeLast makes the kept MAX_TURNS the newest by ts, not the last in list
        // order.
        _turns.value = list.sortedBy { it.ts }.takeLast(MAX_TURNS)
    }

    /** 턴 하나 추가 — 같은 id가 이미 있으면 무시. */
    fun addTurn(turn: Turn) {
        // Only the id is compared. A turn that reuses an id is dropped even if its text differs.
        if (_turns.value.any { it.id == turn.id }) return
        // Re-sorting places a late-arriving turn by its ts. The oldest turns are trimmed past
        // MAX_TURNS.
        _turns.value = (_turns.value + turn).sortedBy { it.ts }.takeLast(MAX_TURNS)
    }

    /** 답을 못 받은 마지막 사람 발화. 응답(replyTo 일치 또는 더 늦은 에이전트 턴)이 있으면 null. */
    fun unanswered(): Turn? {
        val t = _turns.value
        val last = t.lastOrNull { !it.fromPc } ?: return null
        // Any PC turn newer than the last human turn counts as an answer, whatever its replyTo.
        return if (t.any { it.fromPc && (it.replyTo == last.id || it.ts > last.ts) }) null else last
    }

    /** 리셋. */
    fun reset() {
        // Only mic state, heard text and meter are cleared. Turns, channels, connection and
        // profile are kept.
        _state.value = MicState.OFF
        _heard.value = ""
        _meter.value = 0f
    }
}
