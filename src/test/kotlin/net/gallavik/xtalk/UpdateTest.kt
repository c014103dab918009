/*
 * Tests the update flow against a local HTTP server on the loopback address. LocalUpdates sends
 * every https request to that server, using the port stored in a system property. The server
 * returns `latest` for paths ending in latest.json and the APK bytes for any other path. Tests
 * reassign `latest` between clicks to make the manifest fail its hash or validity checks. The
 * result-receiver test passes status intents straight to UpdateResultReceiver.
 */
package net.gallavik.xtalk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import net.gallavik.xtalk.update.UpdateResultReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 테스트에서만: https://updates.example/ 을 127.0.0.1 의 테스트 서버로 돌린다. */
class LocalUpdates : URLStreamHandler() {
    /**
     * Only `u.file` (path plus query) is kept, so the scheme and host are dropped and the request
     * reaches the test server. If the property is unset, `toInt` throws, so `routeUpdatesHere`
     * must set it first.
     */
    override fun openConnection(u: URL): URLConnection =
        URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), u.file).openConnection()

    companion object {
        const val PORT = "xtalk.test.updatePort"
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * 3000 bytes counting 0, 1, 2 and so on, wrapping through `toByte`; for example, index 200
     * becomes -56.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    /**
     * Lowercase hex of the digest, 64 characters, so the default manifest matches the served file.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * The handler reads this on every request, so a test can change what the next check sees.
     */
    private var latest = manifest(sha)
    /**
     * Port 0 takes a free port. A new server starts with each test instance and is stopped in
     * `stopServer`.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/xtalk/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("latest.json")) latest.toByteArray() else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * The size always comes from `apk.size` (3000), so only the hash varies between manifests.
     */
    private fun manifest(sha256: String) =
        """{"versionCode": 2, "versionName": "2.0", "file": "xtalk-2.apk", "size": ${apk.size}, "sha256": "$sha256"}"""

    @Before
    fun routeUpdatesHere() {
        System.setProperty(LocalUpdates.PORT, "${server.address.port}")
        // The factory can be installed only once per JVM; later attempts throw, and runCatching
        // swallows that. The first factory keeps working because LocalUpdates reads the port on
        // each connection. Returning null leaves other protocols on their default handlers.
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") LocalUpdates() else null } }
        // Session is shared across tests, so earlier turns are cleared.
        Session.replaceTurns(emptyList())
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun availableUpdateIsDownloadedInstalledAndReported() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update check finishes in the background before the version text appears.
        waitUntil { activity.text(R.id.updateText) == "새 버전 2.0" }
        val button = activity.findViewById<Button>(R.id.updateBtn)
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        // 커밋된 설치 세션의 결과 인텐트. 시스템이 하듯 성공 상태를 채워 그 수신기에 준다.
        val app = shadowOf(activity.application)
        waitUntil { app.broadcastIntents.isNotEmpty() }
        // Exactly one install session must exist once the result broadcast is seen.
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        val result = app.broadcastIntents.single()
        val receiver = activity.packageManager.getReceiverInfo(result.component!!, 0)
        // The result receiver must not be exported.
        assertFalse(receiver.exported)
        // Copies the broadcast intent, so the component is kept, and adds the success status.
        UpdateResultReceiver().onReceive(activity, Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("업데이트를 설치했습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun heldWhileTheMicIsOnAndNothingInstalledFromABadFileOrManifest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.text(R.id.updateText) == "새 버전 2.0" }
        val mic = activity.findViewById<Button>(R.id.mic)
        val button = activity.findViewById<Button>(R.id.updateBtn)
        // The permission is granted so that the mic click really starts a session.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        button.performClick()
        waitUntil { activity.text(R.id.updateText) == "대화 중에는 설치하지 않습니다. 세션을 끄면 설치할 수 있습니다." }
        // Turning the mic off again lets the next install attempt go ahead.
        mic.performClick()

        // A hash of the right length that does not match the served bytes.
        latest = manifest("0".repeat(64))
        button.performClick()
        waitUntil { activity.text(R.id.updateText) == "내려받은 파일의 해시가 다릅니다. 설치하지 않습니다." }
        // A failed hash check leaves no install session behind.
        assertTrue(activity.packageManager.packageInstaller.allSessions.isEmpty())

        // A manifest with only a zero versionCode, which the check rejects and hides the button.
        latest = """{"versionCode": 0}"""
        button.performClick()
        waitUntil { activity.text(R.id.updateText) == "업데이트 확인 실패: versionCode가 0 이하입니다" }
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun resultReceiverReportsAbortFailureAndAsksTheUser() {
        val app = RuntimeEnvironment.getApplication()
        // Builds a bare intent with only the status and any extras added by the caller.
        fun receive(status: Int, extras: Intent.() -> Unit = {}) =
            UpdateResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))

        receive(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("설치를 취소했습니다", ShadowToast.getTextOfLatestToast())
        receive(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "저장 공간 부족") }
        assertEquals("설치 실패: 저장 공간 부족", ShadowToast.getTextOfLatestToast())
        // With no status message, the generic unknown-reason text is shown.
        receive(PackageInstaller.STATUS_FAILURE_INVALID)
        assertEquals("설치 실패: 알 수 없는 이유", ShadowToast.getTextOfLatestToast())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For pending user action, the wrapped confirmation intent is expected to start as an
        // activity.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }
}
