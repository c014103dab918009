package net.gallavik.xtalk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * 시작 명령(README) — 이 기계에서 앱을 돌리는 방법. 안드로이드 대신 Robolectric 위에서 호스트가 할 일만 한다:
 * stubs/pc_agent.py 를 띄우고 MainActivity 를 시작해 주소를 넣고 적용을 누른 뒤, 몇 초 돌리고
 * 화면의 글을 찍고 target/screen.png 를 쓴다. 테스트 묶음에는 들지 않는다.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val port = System.getProperty("xtalk.port", "8765")
        val agent = ProcessBuilder("python3", "stubs/pc_agent.py", port).inheritIO().start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<EditText>(R.id.server).setText("http://127.0.0.1:$port")
            activity.findViewById<Button>(R.id.apply).performClick()
            repeat(40) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("화면: target/screen.png")
        } finally {
            agent.destroy()
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
