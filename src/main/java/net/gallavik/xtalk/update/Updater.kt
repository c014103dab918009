/*
 * Runs the app's self-update. `check` downloads the manifest, parses it and publishes the
 * `UpdateStatus` chosen by `UpdateCheck.decide` on `status`. `downloadAndInstall` streams the APK
 * into the cache directory while publishing percent on `progress`. It then checks size and SHA-256
 * through `UpdateCheck.mismatch` and hands the file to a PackageInstaller session. Both flows
 * share only these two state flows, and `progress` is back at -1 whenever no download is running.
 */
package net.gallavik.xtalk.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 자가 업데이트의 런타임 오케스트레이션 (확인 → 다운로드 → 무결성 → 설치).
 */
object Updater {
    private const val TAG = "Updater"
    const val BASE_URL = "https://updates.example/xtalk/"
    private const val MANIFEST_URL = BASE_URL + "latest.json"
    private const val APK_NAME = "xtalk-update.apk"

    // 업데이트 확인/진행 상태 (+progress).
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status = _status.asStateFlow()
    /**
     * -1 means no download is in progress; every exit from `downloadAndInstall` restores it.
     */
    private val _progress = MutableStateFlow(-1)
    val progress = _progress.asStateFlow()

    @Suppress("DEPRECATION")
    fun installedVersionCode(context: Context): Int = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later the long version code is narrowed with `toInt`.
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
    }.getOrDefault(0)

    /** latest.json 을 받아 상태를 갱신한다. */
    suspend fun check(context: Context, gate: UpdateGate) = withContext(Dispatchers.IO) {
        // Failures in connecting, in the status check or in parsing all fold into `Failed`; a
        // parsed manifest goes to `UpdateCheck.decide` with the installed code and the gate.
        _status.value = runCatching {
            val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Cache-Control", "no-cache")
            }
            // A non-200 lets the connection go, then throws inside runCatching and becomes a Failed
            // status with this message.
            check(conn.responseCode == 200) { "서버가 ${conn.responseCode} 를 돌려줬습니다".also { conn.disconnect() } }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            UpdateManifestParser.parse(body)
        }.fold(
            onSuccess = { UpdateCheck.decide(installedVersionCode(context), it, gate) },
            onFailure = { UpdateStatus.Failed(it.message ?: "확인하지 못했습니다") },
        )
    }

    /** APK 내려받고 무결성을 검증한 뒤 설치 세션을 제출한다. 성공 시 null, 실패 시 사유. */
    suspend fun downloadAndInstall(context: Context, manifest: UpdateManifest): String? =
        withContext(Dispatchers.IO) {
            val apk = File(context.cacheDir, APK_NAME)
            try {
                // `manifest.file` is appended to `BASE_URL`, so it is resolved under the same
                // update directory as the manifest.
                val conn = (URL(BASE_URL + manifest.file).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 30_000
                }
                if (conn.responseCode != 200) return@withContext "내려받기 실패: HTTP ${conn.responseCode}".also { conn.disconnect() }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                conn.inputStream.use { input ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            // `read` returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            // 실제 수신량 상한 (64 MiB).
                            if (downloaded + n > UpdateManifestParser.MAX_SIZE_BYTES) {
                                return@withContext "내려받는 파일이 상한을 넘습니다"
                            }
                            out.write(buf, 0, n)
                            digest.update(buf, 0, n)
                            downloaded += n
                            // For example, 32 MiB received of a 64 MiB declared size gives 50. A
                            // server sending more than declared still shows 100. A declared size
                            // of 0 throws here and ends up as the caught failure message.
                            _progress.value = (downloaded * 100 / manifest.size).toInt().coerceIn(0, 100)
                        }
                    }
                }
                // Produces 64 lowercase hex characters, two per digest byte.
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                UpdateCheck.mismatch(manifest, downloaded, sha)?.let { return@withContext it }
                install(context, apk)
                // Null only means the session was submitted; the install outcome arrives later at
                // `UpdateResultReceiver`.
                null
            } catch (e: Exception) {
                Log.w(TAG, "업데이트에 실패했습니다", e)
                "업데이트 실패: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Runs on every path, including the early returns inside the loop.
                _progress.value = -1
            }
        }

    /** PackageInstaller 세션에 APK 를 써서 제출한다. 결과는 [UpdateResultReceiver] 로 전달된다. */
    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // pending intent.
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(id).use { session ->
            session.openWrite("xtalk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out)
            }
            // mutable 필수 — 시스템이 결과 인텐트(EXTRA_STATUS)를 채워 넣는다.
            val intent = Intent(ctx, UpdateResultReceiver::class.java)
            val pending = PendingIntent.getBroadcast(
                ctx,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // Commit returns immediately; the system reports through the broadcast.
            session.commit(pending.intentSender)
        }
    }
}
