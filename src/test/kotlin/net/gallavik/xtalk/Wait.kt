/*
 * Test helpers: `waitUntil` polls a condition while idling the main looper, sleeping 5 ms between
 * tries; `text` reads a TextView.
 */
package net.gallavik.xtalk

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** 메인 루퍼를 돌리며 조건이 설 때까지 기다린다. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Throws IllegalStateException once the deadline passes.
        check(System.currentTimeMillis() < end) { "${seconds}초를 기다려도 조건이 서지 않았습니다" }
        Thread.sleep(5)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
