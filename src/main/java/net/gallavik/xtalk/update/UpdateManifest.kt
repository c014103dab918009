package net.gallavik.xtalk.update

/** 내려받을 APK를 가리키는 manifest 한 건 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val size: Long,
    val sha256: String,
)

/** 없거나 문자열이 아니면 예외 — 조용히 빈 값으로 넘어가지 않는다 */
@Throws(ManifestException::class)
fun Map<String, Any?>.stringOf(key: String): String =
    this[key] as? String ?: throw ManifestException("'$key' 항목이 없거나 문자열이 아닙니다")

/** 없거나 정수가 아니면 예외. 소수점은 애초에 FlatJson이 Long으로 읽으니 걸러진다 */
@Throws(ManifestException::class)
fun Map<String, Any?>.longOf(key: String): Long =
    this[key] as? Long ?: throw ManifestException("'$key' 항목이 없거나 정수가 아닙니다")

@Throws(ManifestException::class)
fun Map<String, Any?>.intOf(key: String): Int {
    // Without this range check, toInt() would silently truncate. For example, 4294967297 would
    // become 1.
    val v = longOf(key)
    if (v > Int.MAX_VALUE || v < Int.MIN_VALUE) throw ManifestException("'$key'가 정수 범위를 넘습니다")
    return v.toInt()
}
