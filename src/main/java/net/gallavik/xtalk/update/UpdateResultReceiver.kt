/*
 * Receives the broadcast that a PackageInstaller session sends with its outcome. It either
 * launches the system confirmation screen or shows a toast for success, a user cancel, or any
 * other status with the installer's message.
 */
package net.gallavik.xtalk.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * 설치 세션의 결과를 받는다.
 */
class UpdateResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to pending user action. Without EXTRA_INTENT, that branch then
        // does nothing.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_PENDING_USER_ACTION,
        )
        when (status) {
            // 사용자 확인이 필요하다: 시스템 확인창을 띄운다.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Activity가 아닌 context에서 띄우므로 FLAG_ACTIVITY_NEW_TASK가 필요하다.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (confirm != null) {
                    // Any exception from starting the activity is swallowed, so onReceive does not
                    // throw.
                    runCatching { context.startActivity(confirm) }
                }
            }

            PackageInstaller.STATUS_SUCCESS ->
                toast(context, "업데이트를 설치했습니다")

            // 사용자가 직접 거절한 것이다.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                toast(context, "설치를 취소했습니다")

            else -> {
                // The installer's message is optional, so a fixed phrase stands in when it is
                // null.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                toast(context, "설치 실패: ${message ?: "알 수 없는 이유"}")
            }
        }
    }

    /** 표시 실패는 무시한다 */
    private fun toast(context: Context, text: String) {
        runCatching {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }
}
