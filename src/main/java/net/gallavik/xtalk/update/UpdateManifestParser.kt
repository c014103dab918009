/*
 * Turns manifest text into a validated UpdateManifest. FlatJson.parse builds the field map, the
 * map extensions pull typed values out of it, and each field is checked in turn. The first field
 * that fails decides the exception message.
 */
package net.gallavik.xtalk.update

/**
 * manifest 해석.
 */
object UpdateManifestParser {

    /** manifest가 허용하는 APK 크기 상한 */
    const val MAX_SIZE_BYTES: Long = 64L * 1024 * 1024

    /** file 이름의 길이 상한. */
    const val MAX_FILE_NAME = 128

    /** @throws ManifestException 어느 항목이 왜 잘못됐는지 그대로 말해 준다 */
    @Throws(ManifestException::class)
    fun parse(text: String): UpdateManifest {
        val fields = FlatJson.parse(text)

        // intOf rejects values outside the Int range, so 3000000000 fails here rather than
        // wrapping.
        val versionCode = fields.intOf("versionCode")
        if (versionCode <= 0) throw ManifestException("versionCode가 0 이하입니다")

        val versionName = fields.stringOf("versionName").trim()
        if (versionName.isEmpty()) throw ManifestException("versionName이 비어 있습니다")

        val file = fields.stringOf("file").trim()
        validateFileName(file)

        val size = fields.longOf("size")
        if (size <= 0) throw ManifestException("size가 0 이하입니다")
        // MAX_SIZE_BYTES is 67,108,864 bytes, so a size of 67,108,865 is rejected.
        if (size > MAX_SIZE_BYTES) {
            throw ManifestException("size가 상한(${MAX_SIZE_BYTES} 바이트)을 넘습니다")
        }

        // The hash is lowercased before the hex check, so uppercase digits are accepted and always
        // stored in lowercase.
        val sha256 = fields.stringOf("sha256").trim().lowercase()
        if (sha256.length != 64 || !sha256.all { it in '0'..'9' || it in 'a'..'f' }) {
            throw ManifestException("sha256이 64자리 16진수가 아닙니다")
        }

        return UpdateManifest(
            versionCode = versionCode,
            versionName = versionName,
            file = file,
            size = size,
            sha256 = sha256,
        )
    }

    /**
     * file 이름을 검사한다: .apk로 끝나야 하고, '..'이 없어야 하며,
     * 영문자·숫자·'.'·'_'·'-'만 허용한다.
     */
    @Throws(ManifestException::class)
    fun validateFileName(name: String) {
        if (name.isEmpty()) throw ManifestException("file이 비어 있습니다")
        if (name.length > MAX_FILE_NAME) throw ManifestException("file 이름이 너무 깁니다")
        if (!name.endsWith(".apk")) throw ManifestException("file이 .apk로 끝나지 않습니다")
        // This runs after the suffix check, so a name such as a..apk passes endsWith and is then
        // rejected here.
        if (name.contains("..")) throw ManifestException("file에 '..'이 들어 있습니다")
        // Only ASCII letters, digits, '.', '_' and '-' pass, so a slash, a space or a non-ASCII
        // letter fails.
        name.forEach { c ->
            val ok = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '.' || c == '_' || c == '-'
            if (!ok) throw ManifestException("file에 허용되지 않는 문자가 있습니다: $name")
        }
    }
}
