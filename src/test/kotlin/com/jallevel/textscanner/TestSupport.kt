package com.jallevel.textscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.jallevel.textscanner.shadows.ShadowPreviewView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper, its clock moving on, until the condition holds: tesseract, Room and CameraX answer from other threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
}

/** Waits for the activity to start ResultActivity with the text and language's name; returns its intent. */
fun resultOpened(activity: Activity, text: String, language: String): Intent {
    waitUntil("ResultActivity") { shadowOf(activity).peekNextStartedActivity() != null }
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(ResultActivity::class.java.name, started.component?.className)
    assertEquals(text, started.getStringExtra("scanned_text"))
    assertEquals(language, started.getStringExtra("detected_lang"))
    return started
}

/** Black text on white, centred, as the camera or the gallery would show it. */
fun textPicture(width: Int, height: Int, text: String, textSize: Float = 40f): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    val paint = Paint().apply { this.textSize = textSize; isAntiAlias = true; textAlign = Paint.Align.CENTER }
    if (text.isNotEmpty()) Canvas(bitmap).drawText(text, width / 2f, height / 2f + textSize / 3, paint)
    return bitmap
}

/** ProcessCameraProvider is a process singleton and Robolectric resets no hand-registered shadow. */
fun releaseCamera() {
    ShadowPreviewView.scene = null
    ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext()).get()
        .shutdownAsync().get(10, TimeUnit.SECONDS)
}

/** AppDatabase keeps its instance in a static field: forgotten, the next getDatabase opens this test's. */
fun forgetDatabase() = ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
