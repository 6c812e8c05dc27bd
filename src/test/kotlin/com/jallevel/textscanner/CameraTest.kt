/*
 * Robolectric tests for the camera screen: a fake back camera is added before each test and
 * released after, and ShadowPreviewView supplies the picture the preview shows. launch sets the
 * camera permission, builds MainActivity and, when permission is granted, waits until the preview
 * is bound. The tests check tap-to-focus, the denial path, the flash toggle and its reset on
 * pause, and that a capture reads text into a JPEG the size of the scan guide.
 */
package com.jallevel.textscanner

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.test.core.app.ApplicationProvider
import com.jallevel.textscanner.shadows.ShadowPreviewView
import com.jallevel.textscanner.shadows.addBackCamera
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun addCamera() = addBackCamera(app)

    @After fun release() = releaseCamera()

    private fun launch(granted: Boolean): ActivityController<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drops activities started during setup so later nextStartedActivity checks see only what
        // the test triggers.
        shadowOf(controller.get()).clearNextStartedActivities()
        // Touch-to-focus is set up once the preview is bound to the camera.
        if (granted) waitUntil("the camera") { shadowOf(controller.get().findViewById<View>(R.id.viewFinder)).onTouchListener != null }
        return controller
    }

    /**
     * Samples the centre pixel of the button's bitmap, so two icon states can be told apart by
     * colour.
     */
    private fun iconColor(button: ImageButton) = (button.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun grantedCameraFocusesWhereTappedAndDeniedClosesTheScreen() {
        val viewFinder = launch(granted = true).get().findViewById<View>(R.id.viewFinder)
        val root = viewFinder.parent as ViewGroup
        val views = root.childCount
        // A down and an up at (100, 200), 50 ms apart, make one tap.
        viewFinder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        viewFinder.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100f, 200f, 0))
        // The focus ring is appended as the new last child, at the index that equalled the old
        // child count.
        val ring = root.getChildAt(views)
        assertEquals(views + 1, root.childCount)
        // A tap at (100, 200) gives translation (25, 125), an offset of 75 px on each axis.
        assertEquals(25f to 125f, ring.translationX to ring.translationY)
        assertNotNull(ring.background)

        val denied = launch(granted = false).get()
        // The permission request uses request code 10, which the next line answers with a denial.
        assertEquals(10, shadowOf(denied).lastRequestedPermission.requestCode)
        denied.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("카메라 권한이 필요합니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)
    }

    @Test
    fun flashTogglesIconAndTintAndPauseTurnsItOff() {
        // Flash is checked without the camera permission, so the icon toggle must work without a
        // bound camera.
        val controller = launch(granted = false)
        val flash = controller.get().findViewById<ImageButton>(R.id.btnFlash)
        val off = iconColor(flash)
        flash.performClick()
        val on = iconColor(flash)
        assertTrue(on != off)
        assertNotNull(flash.colorFilter)
        flash.performClick()
        assertEquals(off, iconColor(flash))
        assertNull(flash.colorFilter)

        // Turned on again so the pause below has a lit flash to turn off.
        flash.performClick()
        controller.pause()
        assertEquals(off, iconColor(flash))
        assertNull(flash.colorFilter)
    }

    @Test
    fun captureReadsWhatTheCameraSeesInsideTheGuide() {
        val activity = launch(granted = true).get()
        val root = activity.findViewById<View>(R.id.viewFinder).parent as View
        val guide = activity.findViewById<View>(R.id.scanGuide)
        // The scene covers the whole preview parent, while the assertions below expect the JPEG
        // cut to the guide's size.
        ShadowPreviewView.scene = textPicture(root.width, root.height, "Hello OCR world", 24f)
        activity.findViewById<View>(R.id.btnCapture).performClick()
        val started = resultOpened(activity, "Hello OCR world", "English")
        val jpeg = BitmapFactory.decodeFile(started.getStringExtra("image_path"))
        assertEquals(guide.width to guide.height, jpeg.width to jpeg.height)
        assertTrue(File(started.getStringExtra("image_path")!!).name.endsWith(".jpg"))
    }

    @Test
    fun captureWithoutAFrameTurnsTheButtonBackOn() {
        val activity = launch(granted = false).get()
        val capture = activity.findViewById<View>(R.id.btnCapture)
        capture.performClick()
        // Idles the main looper 500 ms so the failed capture has time to restore the button and
        // hide the loading bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(capture.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingBar).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
