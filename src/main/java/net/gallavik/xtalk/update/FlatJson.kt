/*
 * Parses a single-level JSON object into an insertion-ordered map whose values are only String,
 * Long or Boolean, throwing ManifestException for anything else. parse moves one index across the
 * text between the outer braces, using skipSpace to hop whitespace and readString to decode quoted
 * names and string values. Bare tokens become true, false or a Long. Each call builds its own map,
 * so nothing is shared between calls.
 */
package net.gallavik.xtalk.update

/**
 * 평면(flat) JSON 객체 파서 — 값은 문자열/정수/불리언만 다룬다.
 *
 * 업데이트 manifest처럼 스키마가 고정되고 값에 중첩 구조가 필요 없는 경우에 쓴다.
 * 값에 객체나 배열이 들어오면 거부한다.
 */
object FlatJson {

    /** @throws ManifestException 객체가 아니거나 읽을 수 없는 형태면 */
    @Throws(ManifestException::class)
    fun parse(text: String): Map<String, Any?> {
        val s = text.trim()
        // The brace check runs on trimmed text, so surrounding whitespace is accepted but any
        // other leading or trailing character is rejected.
        if (!s.startsWith("{") || !s.endsWith("}")) {
            throw ManifestException("JSON 객체가 아닙니다")
        }
        val out = LinkedHashMap<String, Any?>()
        var i = 1
        // end marks the closing brace, so every loop below stops before it. For {"size": 42}
        // (length 12) end is 11, the name ends at 7, and the token covers 9 to 11, giving 42L.
        val end = s.length - 1

        while (true) {
            i = skipSpace(s, i)
            if (i >= end) break
            // Commas are skipped on their own, so the loop simply moves to the next quoted name.
            if (s[i] == ',') { i++; continue }
            if (s[i] != '"') throw ManifestException("항목 이름이 따옴표로 시작하지 않습니다")

            val (name, afterName) = readString(s, i)
            i = skipSpace(s, afterName)
            if (i >= end || s[i] != ':') throw ManifestException("'$name' 뒤에 ':'이 없습니다")
            i = skipSpace(s, i + 1)
            if (i >= end) throw ManifestException("'$name'의 값이 없습니다")

            val value: Any?
            if (s[i] == '"') {
                val (str, afterStr) = readString(s, i)
                value = str
                i = afterStr
            } else {
                val start = i
                // A bare token ends at a comma, whitespace or the closing brace, so "1.5" is read
                // whole and fails toLongOrNull.
                while (i < end && s[i] != ',' && !s[i].isWhitespace()) i++
                val token = s.substring(start, i)
                value = when (token) {
                    "true" -> true
                    "false" -> false
                    "null" -> throw ManifestException("'$name'가 null입니다")
                    else -> token.toLongOrNull()
                        ?: throw ManifestException("'$name'의 값을 읽지 못했습니다: $token")
                }
            }
            // A repeated name overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            out[name] = value
        }
        return out
    }

    private fun skipSpace(s: String, index: Int): Int {
        var i = index
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /** s[start]가 여는 따옴표일 때 문자열을 읽고 (값, 닫는 따옴표 다음 위치)를 돌려준다. */
    @Throws(ManifestException::class)
    private fun readString(s: String, start: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var i = start + 1
        while (true) {
            if (i >= s.length) throw ManifestException("문자열이 끝나지 않았습니다")
            val c = s[i]
            when (c) {
                '"' -> return sb.toString() to i + 1
                '\\' -> {
                    // The escape letter is read at i, and the shared i++ below moves past it.
                    i++
                    if (i >= s.length) throw ManifestException("문자열이 끝나지 않았습니다")
                    when (s[i]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        else -> throw ManifestException("다루지 않는 이스케이프입니다: \\${s[i]}")
                    }
                }
                else -> sb.append(c)
            }
            // Escaped characters are consumed here too, so an escaped quote never ends the string.
            i++
        }
    }
}
