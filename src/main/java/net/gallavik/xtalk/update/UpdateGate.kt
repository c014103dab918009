package net.gallavik.xtalk.update

/**
 * 설치로 넘어가기 전에 걸러야 할 두 가지 상태.
 *
 * - 진행 중인 세션
 * - 사용자가 답을 기다리는 중
 */
data class UpdateGate(
    val sessionOn: Boolean = false,
    val awaitingAnswer: Boolean = false,
)
