/*
 * Robolectric tests for the main screen run without the camera permission, driving the language
 * picker, the first-run guide and the gallery crop flow. crop answers MainActivity's cropper
 * launch with a CropImage result, and pictureFile renders text into a PNG for it to read. The
 * tests check the splash hold, the keep-screen-on flag, the language chosen from the device
 * locale, recognition in the picked language, the error toasts and the history button.
 */
package com.jallevel.textscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Without the camera permission: its request is the first activity started, dropped here. */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    private fun guideShown(activity: Activity) = ArrayList<View>().also {
        // Searches the whole window for a view showing the guide_language string; any match means
        // the guide is up.
        activity.window.decorView.findViewsWithText(it, activity.getString(R.string.guide_language), View.FIND_VIEWS_WITH_TEXT)
    }.isNotEmpty()

    private fun pickLanguage(activity: Activity, index: Int): List<String> {
        activity.findViewById<View>(R.id.btnLanguage).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, index.toLong())
        // Returns every label in the dialog's list, in order, after clicking the one at index.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /** Plays the cropper: MainActivity launches it, and gets back its result for that launch. */
    private fun crop(activity: Activity, picture: File?, resultCode: Int = Activity.RESULT_OK) {
        activity.findViewById<View>(R.id.btnGallery).performClick()
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).nextStartedActivity // the same launch, queued also among plain starts
        assertEquals(CropImageActivity::class.java.name, launched.component?.className)
        // A null picture gives a null URI for both the original and the cropped image.
        val result = picture?.let { Uri.fromFile(it) }.let { CropImage.ActivityResult(it, it, null, floatArrayOf(), Rect(), 0, Rect(), 1) }
        shadowOf(activity).receiveResult(launched, resultCode, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
    }

    private fun pictureFile(activity: Activity, text: String) = File(activity.cacheDir, "crop.png").apply {
        // A 700 × 200 PNG of the text; passing an empty string yields a picture with nothing to
        // read.
        outputStream().use { textPicture(700, 200, text, 32f).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun startHoldsSplashKeepsScreenOnShowsDeviceLanguageAndGuideOnce() {
        Locale.setDefault(Locale.JAPAN)
        val start = SystemClock.uptimeMillis()
        val first = launch()
        // Robolectric runs frames until the first one draws, which the splash holds back a second.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000)
        assertFalse(first.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw())
        assertTrue(first.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Under Locale.JAPAN the language button starts on 日本語, and the guide is shown on this
        // first launch.
        assertEquals("日本語", first.findViewById<Button>(R.id.btnLanguage).text)
        assertTrue(guideShown(first))

        Locale.setDefault(Locale.FRANCE)
        val second = launch()
        // A French locale, not among the four offered languages, falls back to English, and the
        // guide is not shown a second time.
        assertEquals("English", second.findViewById<Button>(R.id.btnLanguage).text)
        assertFalse(guideShown(second))
    }

    @Test
    fun languageDialogOffersFourAndThePickSetsLabelAndToast() {
        val activity = launch()
        // The dialog lists Korean, Japanese, Chinese and English in that order, so index 2 picks
        // 中文.
        assertEquals(listOf("한국어", "日本語", "中文", "English"), pickLanguage(activity, 2))
        assertEquals("中文", activity.findViewById<Button>(R.id.btnLanguage).text)
        assertEquals(activity.getString(R.string.msg_lang_changed, "中文"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun galleryCropIsReadInTheSelectedLanguageAndOpensResult() {
        Locale.setDefault(Locale.KOREA)
        val activity = launch()
        for ((text, language) in listOf("텍스트 스캐너" to "한국어", "Hello OCR world" to "English")) {
            // The Korean pass uses the default from Locale.KOREA; the English pass picks index 3
            // first.
            if (language == "English") pickLanguage(activity, 3)
            crop(activity, pictureFile(activity, text))
            val jpeg = File(resultOpened(activity, text, language).getStringExtra("image_path")!!).readBytes()
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is a JPEG even though
            // the cropped picture was a PNG.
            assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        }
    }

    @Test
    fun galleryErrorsShowTheirMessageAndRestoreTheScreen() {
        val activity = launch()
        val loadingBar = activity.findViewById<View>(R.id.loadingBar)
        crop(activity, pictureFile(activity, ""))
        // The no-text result arrives asynchronously, so the toast is waited for rather than read
        // at once.
        waitUntil("no text found") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.msg_no_text_found) }
        assertTrue(activity.findViewById<View>(R.id.btnCapture).isEnabled)
        assertEquals(View.GONE, loadingBar.visibility)

        crop(activity, File(activity.cacheDir, "broken.jpg").apply { writeText("not an image") })
        // An unreadable file gives the process-error toast, asserted here without waiting.
        assertEquals(activity.getString(R.string.msg_process_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, loadingBar.visibility)

        // The bar is forced visible so the cancelled crop can be seen hiding it again.
        loadingBar.visibility = View.VISIBLE
        crop(activity, null, Activity.RESULT_CANCELED)
        assertEquals(View.GONE, loadingBar.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun historyButtonOpensHistory() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnHistory).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
