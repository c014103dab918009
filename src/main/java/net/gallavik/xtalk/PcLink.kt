package net.gallavik.xtalk

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * PC 에이전트와의 연결 — 약 1초마다 poll 로 턴·채널·에이전트 시각을 받고, 사람 턴은 say 로 보낸다.
 */
object PcLink {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** 연결 중인 PC 주소. 빈 문자열이면 연결 없음. */
    private val _address = MutableStateFlow("")
    val address = _address.asStateFlow()

    /** 주소로 연결한다 — 빈 주소면 끊기만 한다. */
    fun connect(address: String) {
        stop()
        if (address.isEmpty()) return
        val base = address.trimEnd('/')
        _address.value = base
        job = scope.launch {
            while (true) {
                runCatching {
                    val channel = URLEncoder.encode(Session.channel.value, "UTF-8")
                    val poll = JSONObject(request("$base/poll?channel=$channel"))
                    ensureActive()
                    update(poll)
                }.onFailure {
                    ensureActive()
                    Session.setConnected(false)
                    Session.setDiag("PC 연결 실패: ${it.message ?: it.javaClass.simpleName}")
                }
                delay(1000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _address.value = ""
        Session.setConnected(false)
    }

    /** 사람 턴을 지금 채널로 보낸다. */
    fun say(turn: Turn) {
        val base = _address.value.ifEmpty { return }
        val body = JSONObject().put("channel", Session.channel.value).put("id", turn.id)
            .put("text", turn.text).put("ts", turn.ts).toString()
        scope.launch {
            runCatching { request("$base/say", body) }
                .onFailure { Session.setDiag("보내지 못했습니다: ${it.message ?: it.javaClass.simpleName}") }
        }
    }

    private fun update(poll: JSONObject) {
        val channels = poll.getJSONArray("channels")
        val turns = poll.getJSONArray("turns")
        Session.setConnected(true)
        Session.setAgentLastSeen(poll.optLong("agentLastSeen"))
        Session.setChannels(List(channels.length()) { ChannelInfo(channels.getJSONObject(it).getString("name")) })
        Session.replaceTurns(List(turns.length()) { i ->
            val t = turns.getJSONObject(i)
            Turn(
                id = t.getString("id"),
                text = t.getString("text"),
                ts = t.getLong("ts"),
                fromPc = t.optBoolean("fromPc"),
                replyTo = if (t.isNull("replyTo")) null else t.getString("replyTo"),
            )
        })
    }

    private fun request(url: String, body: String? = null): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            check(conn.responseCode == 200) { "서버가 ${conn.responseCode} 를 돌려줬습니다" }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
