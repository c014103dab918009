package net.gallavik.xtalk

/** 마이크 버튼 상태. */
enum class MicState { OFF, ARMED, LISTENING, WAITING, SPEAKING }
