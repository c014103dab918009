package net.gallavik.xtalk

/** PC 쪽 채널 한 개. */
data class ChannelInfo(val name: String)
