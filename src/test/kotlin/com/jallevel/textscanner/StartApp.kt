package com.jallevel.textscanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jallevel.textscanner.shadows.ShadowPreviewView
import com.jallevel.textscanner.shadows.addBackCamera
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as a phone's launcher would, with Robolectric as the phone: the camera stand-in,
 * the camera permission granted, the manifest's launcher activity, the splash let pass. Prints the
 * texts on screen and writes target/screen.png. Not part of the test run:
 * mvn -q test -Dtest=StartApp [-Dscene=picture.png] (what the camera sees).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        addBackCamera(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        System.getProperty("scene")?.takeIf { it.isNotBlank() }?.let { ShadowPreviewView.scene = BitmapFactory.decodeFile(it) }

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        waitUntil("the camera") { shadowOf(activity.findViewById<View>(R.id.viewFinder)).onTouchListener != null }

        val screen = activity.window.decorView
        printTexts(screen)
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        releaseCamera()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
