package net.gallavik.xtalk.update

/** 내려받을 APK를 가리키는 manifest 한 건 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val size: Long,
    val sha256: String,
)
