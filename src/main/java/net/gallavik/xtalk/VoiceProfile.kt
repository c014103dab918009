package net.gallavik.xtalk

/**
 * 환경별 VAD 튜닝 셋.
 *
 * onMul/offMul/bargeMul 은 노이즈 바닥 대비 배수이다.
 */
data class VoiceProfile(
    val id: String,
    val label: String,
    /** 노이즈 바닥 하한. */
    val floorMin: Float,
    /** 발화 시작으로 볼 노이즈 바닥 대비 배수. */
    val onMul: Float,
    /** 발화 유지 조건 배수. onMul 보다 낮아 히스테리시스 형성. */
    val offMul: Float,
    /** 끼어듦(barge)으로 인정할 노이즈 바닥 대비 배수. */
    val bargeMul: Float,
    /** 발화 시작 확정에 필요한 시간. */
    val speechStartMs: Long,
    /** 끼어듦 확정에 필요한 시간. */
    val bargeStartMs: Long,
    /** 침묵이 이 이상 → 문장 종료. */
    val endpointMs: Long,
    /** 문장 종료 대기 연장 시간. */
    val extendMs: Long,
    /** 문장 종료 대기 상한. */
    val maxEndpointMs: Long,
    /** 최소 발화 길이. */
    val minSpeechMs: Long,
    /** 한 발화의 최대 길이. */
    val maxUtteranceMs: Long,
    /** TTS 재생 뒤 보호 시간. */
    val ttsGuardMs: Long,
) {
    /**
     * For NORMAL at its floor 0.012, speech starts above 0.0348, holds above 0.0216, and counts as
     * barge-in above 0.06.
     */
    companion object {
        /** 조용한 실내. */
        val QUIET = VoiceProfile(
            id = "quiet", label = "조용한 실내",
            floorMin = 0.006f, onMul = 2.4f, offMul = 1.5f, bargeMul = 4.2f,
            speechStartMs = 160, bargeStartMs = 300,
            endpointMs = 1200, extendMs = 500, maxEndpointMs = 2600,
            minSpeechMs = 260, maxUtteranceMs = 20000, ttsGuardMs = 350,
        )

        /** 일반 대화. */
        val NORMAL = VoiceProfile(
            id = "normal", label = "보통",
            floorMin = 0.012f, onMul = 2.9f, offMul = 1.8f, bargeMul = 5.0f,
            speechStartMs = 200, bargeStartMs = 340,
            endpointMs = 1600, extendMs = 600, maxEndpointMs = 3200,
            minSpeechMs = 320, maxUtteranceMs = 20000, ttsGuardMs = 450,
        )

        /** 주행 중. byId 의 기본값. */
        val DRIVING = VoiceProfile(
            id = "driving", label = "주행 중",
            floorMin = 0.022f, onMul = 3.6f, offMul = 2.2f, bargeMul = 6.0f,
            speechStartMs = 260, bargeStartMs = 420,
            endpointMs = 2000, extendMs = 800, maxEndpointMs = 4200,
            minSpeechMs = 420, maxUtteranceMs = 22000, ttsGuardMs = 600,
        )

        /**
         * Listed from least to most strict; every threshold and timing rises along this order.
         */
        val ALL: List<VoiceProfile> = listOf(QUIET, NORMAL, DRIVING)

        /**
         * A null, unknown or differently cased id falls back to DRIVING, so a stale stored id
         * still yields the strictest preset rather than failing.
         */
        fun byId(id: String?): VoiceProfile = ALL.firstOrNull { it.id == id } ?: DRIVING
    }
}
