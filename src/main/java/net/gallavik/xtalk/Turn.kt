package net.gallavik.xtalk

/**
 * 턴 한 건. Session.addTurn으로 들어온다.
 */
data class Turn(
    val id: String,
    val text: String,
    val ts: Long,
    val fromPc: Boolean,
    val replyTo: String? = null,
)
