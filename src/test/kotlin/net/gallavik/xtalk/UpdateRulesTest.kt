/*
 * Checks the update rules without any network: FlatJson's error messages, UpdateManifestParser's
 * per-field validation, the precedence in UpdateCheck.decide, and the order of checks in
 * UpdateCheck.mismatch. Every rejection case pairs an input with its exact message, so rewording a
 * message in those classes breaks these tests.
 */
package net.gallavik.xtalk

import net.gallavik.xtalk.update.FlatJson
import net.gallavik.xtalk.update.ManifestException
import net.gallavik.xtalk.update.UpdateCheck
import net.gallavik.xtalk.update.UpdateGate
import net.gallavik.xtalk.update.UpdateManifest
import net.gallavik.xtalk.update.UpdateManifestParser
import net.gallavik.xtalk.update.UpdateStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters; json() sends the uppercase form, and the parse test still
     * expects this lowercase manifest.
     */
    private val sha = "ab".repeat(32)
    private val manifest = UpdateManifest(2, "2.0", "xtalk-2.apk", 10, sha)

    /**
     * Starts from a valid manifest and lets each pair override one field; values are raw JSON, so
     * json("size" to "\"10\"") yields "size": "10", a string instead of a number.
     */
    private fun json(vararg changed: Pair<String, String>): String =
        (mapOf("versionCode" to "2", "versionName" to "\"2.0\"", "file" to "\"xtalk-2.apk\"", "size" to "10",
            "sha256" to "\"${sha.uppercase()}\"") + changed).entries.joinToString(",", "{", "}") { "\"${it.key}\": ${it.value}" }

    /**
     * The input text is passed as assertEquals' message, so a failure names the case that broke.
     */
    private fun assertRejects(cases: List<Pair<String, String>>, parse: (String) -> Any) = cases.forEach { (text, message) ->
        assertEquals(text, message, assertThrows(ManifestException::class.java) { parse(text) }.message)
    }

    @Test
    fun flatJsonRejectsWhatItCannotRead() = assertRejects(
        listOf(
            "[]" to "JSON 객체가 아닙니다",
            "{a: 1}" to "항목 이름이 따옴표로 시작하지 않습니다",
            "{\"a\" 1}" to "'a' 뒤에 ':'이 없습니다",
            "{\"a\":}" to "'a'의 값이 없습니다",
            "{\"a\": [1,2]}" to "'a'의 값을 읽지 못했습니다: [1",
            "{\"a\": null}" to "'a'가 null입니다",
            "{\"a\": \"x}" to "문자열이 끝나지 않았습니다",
            "{\"a\": \"\\u0041\"}" to "다루지 않는 이스케이프입니다: \\u",
        ),
        FlatJson::parse,
    )

    @Test
    fun parserReadsAManifestAndNamesTheBadField() {
        assertEquals(manifest, UpdateManifestParser.parse(json()))
        // 4294967297 and 67108865 each sit just past the limit named in their expected messages.
        assertRejects(
            listOf(
                json("versionCode" to "0") to "versionCode가 0 이하입니다",
                json("versionCode" to "4294967297") to "'versionCode'가 정수 범위를 넘습니다",
                json("versionName" to "\" \"") to "versionName이 비어 있습니다",
                json("file" to "\"x.zip\"") to "file이 .apk로 끝나지 않습니다",
                json("file" to "\"a..apk\"") to "file에 '..'이 들어 있습니다",
                json("file" to "\"a/b.apk\"") to "file에 허용되지 않는 문자가 있습니다: a/b.apk",
                json("size" to "\"10\"") to "'size' 항목이 없거나 정수가 아닙니다",
                json("size" to "67108865") to "size가 상한(67108864 바이트)을 넘습니다",
                json("sha256" to "\"abc\"") to "sha256이 64자리 16진수가 아닙니다",
            ),
            UpdateManifestParser::parse,
        )
    }

    @Test
    fun decideHoldsForTheSessionFirstAndVerifiableChecksSizeThenHash() {
        // An installed versionCode equal to the manifest's gives UpToDate.
        assertEquals(UpdateStatus.UpToDate, UpdateCheck.decide(2, manifest, UpdateGate()))
        // With both flags set, the running session wins over the pending answer.
        assertEquals(
            UpdateStatus.Held(manifest, "대화 중에는 설치하지 않습니다. 세션을 끄면 설치할 수 있습니다."),
            UpdateCheck.decide(1, manifest, UpdateGate(sessionOn = true, awaitingAnswer = true)),
        )
        assertEquals(
            UpdateStatus.Held(manifest, "답을 기다리는 중입니다. 받은 뒤에 설치하세요."),
            UpdateCheck.decide(1, manifest, UpdateGate(awaitingAnswer = true)),
        )
        assertEquals(UpdateStatus.Available(manifest), UpdateCheck.decide(1, manifest, UpdateGate()))

        // Size is compared first: "0" is not even a hash, yet the size message is what comes back.
        assertEquals("내려받은 크기가 다릅니다: 11바이트, 예상 10바이트", UpdateCheck.mismatch(manifest, 11, "0"))
        assertEquals("내려받은 파일의 해시가 다릅니다. 설치하지 않습니다.", UpdateCheck.mismatch(manifest, 10, "cd".repeat(32)))
        // An uppercase hash matching the lowercase sha passes, so the comparison ignores case.
        assertNull(UpdateCheck.mismatch(manifest, 10, sha.uppercase()))
    }
}
