package net.gallavik.xtalk

/** 음성 감지(VAD) 이벤트. */
sealed interface VoiceEvent {
    /** 발화가 시작됨. barge=true 면 끼어듦(barge-in)으로 시작된 것. */
    data class SpeechStart(val atMs: Long, val barge: Boolean) : VoiceEvent

    /** 발화 재개. */
    data object SpeechResume : VoiceEvent

    /** 한 문장 종료 신호. durationMs = 발화 길이. */
    data class Endpoint(val reason: String, val durationMs: Long) : VoiceEvent

    /** 커밋하지 않고 버린 구간. */
    data class Discard(val durationMs: Long) : VoiceEvent
}
