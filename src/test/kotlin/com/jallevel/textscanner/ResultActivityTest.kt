/*
 * Robolectric tests for the result screen, each on a fresh database. open writes a small JPEG,
 * starts ResultActivity with the three extras MainActivity sends and waits until the pager settles
 * on the text page; page reads a pager page's view, edit replaces the EditText's text, and chosen
 * unwraps the intent inside a chooser. The tests cover the tabs, saving to history, speaking, PDF
 * export, translate, share, copy, the blank-text guards and the back-press ad counter.
 */
package com.jallevel.textscanner

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Robolectric's engine never says that it is speaking; this one does from speak until stop. */
@Implements(TextToSpeech::class)
class ShadowSpeakingTextToSpeech : ShadowTextToSpeech() {
    /**
     * lastSpokenText is set by speak and isStopped by stop, so a new instance reports not speaking
     * until its first speak.
     */
    @Implementation protected fun isSpeaking() = lastSpokenText != null && !isStopped
}

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One shared file, rewritten by every open, so all activities in a test point at the same
     * path.
     */
    private val image = File(app.cacheDir, "scan.jpg")

    @Before fun newDatabase() = forgetDatabase()

    /** Started as MainActivity starts it; returns once the pager has slid to the text page. */
    private fun open(text: String, language: String = "English"): ResultActivity {
        image.outputStream().use { textPicture(200, 100, "scan").compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(app, ResultActivity::class.java).putExtra("scanned_text", text)
            .putExtra("image_path", image.path).putExtra("detected_lang", language)
        val activity = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        // Page 1 alone isn't enough: the fake drag that moves the pager there must also have
        // ended.
        waitUntil("the text page") { activity.binding.viewPager.run { currentItem == 1 && !isFakeDragging } }
        return activity
    }

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView, its first child, so a page is that
     * view's holder at the position.
     */
    private fun ResultActivity.page(position: Int) =
        (binding.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun ResultActivity.edit(text: String) = (page(1) as EditText).setText(text)

    private fun ResultActivity.chosen(): Intent = shadowOf(this).nextStartedActivity.let {
        // Each share goes through ACTION_CHOOSER; the real ACTION_SEND intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun showsTheScanOnTabbedPagesAndSavesIt() {
        val activity = open("Hello world", "한국어")
        with(activity.binding) {
            assertEquals("한국어", tvLanguageTag.text)
            assertEquals("Hello world", (activity.page(1) as EditText).text.toString())
            // The text tab starts selected: its underline visible, the image tab's invisible, and
            // its label blue #2196F3.
            assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(lineTabImage.visibility, lineTabText.visibility))
            assertEquals(Color.parseColor("#2196F3"), btnTabText.currentTextColor)
            btnTabImage.performClick()
            waitUntil("the image page") { viewPager.currentItem == 0 && lineTabImage.visibility == View.VISIBLE }
            // After the switch the text tab's underline hides and its label turns grey #BBBBBB.
            assertEquals(listOf(View.INVISIBLE, Color.parseColor("#BBBBBB")), listOf(lineTabText.visibility, btnTabText.currentTextColor))
            assertNotNull((activity.page(0) as ImageView).drawable)
        }
        val dao = AppDatabase.getDatabase(app).historyDao()
        // The history row is written in the background, so the test polls the DAO until it
        // appears.
        waitUntil("the history row") { runBlocking { dao.getAllHistory() }.isNotEmpty() }
        val saved = runBlocking { dao.getAllHistory() }.single()
        assertEquals(listOf("Hello world", image.path, "한국어"), listOf(saved.scannedText, saved.imagePath, saved.language))
    }

    @Test
    @Config(shadows = [ShadowSpeakingTextToSpeech::class])
    fun speaksTheEditedTextInItsLanguageAndStopsOnTheSecondPress() {
        val activity = open("Hello", "日本語")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never calls back by itself, so the test reports a successful init.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        activity.edit("こんにちは")
        activity.binding.btnSpeak.performClick()
        // The spoken text is the edited page text, not the extra, and 日本語 maps to Locale.JAPANESE.
        assertEquals("こんにちは" to Locale.JAPANESE, tts.lastSpokenText to tts.currentLanguage)
        assertEquals(activity.getString(R.string.btn_stop), activity.binding.btnSpeak.text)
        activity.binding.btnSpeak.performClick()
        assertTrue(tts.isStopped)
        assertEquals(activity.getString(R.string.btn_speak), activity.binding.btnSpeak.text)

        val other = open("Hello", "Deutsch")
        val otherTts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        other.binding.btnSpeak.performClick()
        // Deutsch is not one of the four languages, so the engine language falls back to English.
        assertEquals(Locale.ENGLISH, otherTts.currentLanguage)
        // An utterance finishing with id TTS_ID turns the button back to Speak without a press.
        otherTts.utteranceProgressListener.onDone("TTS_ID")
        assertEquals(other.getString(R.string.btn_speak), other.binding.btnSpeak.text)
    }

    @Test
    fun exportsOneA4PdfSharedThroughTheFileProvider() {
        val activity = open("Hello")
        activity.edit("PDF text")
        activity.binding.btnExportPdf.performClick()
        val send = activity.chosen()
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is shared as a content URI under this FileProvider authority, not as a file
        // path.
        assertEquals("com.jallevel.textscanner.fileprovider", uri.authority)
        val pdf = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared bytes must equal the single OCR_Result_ file left in the cache directory.
        assertTrue(pdf.contentEquals(app.cacheDir.listFiles()!!.single { it.name.startsWith("OCR_Result_") }.readBytes()))
        // 595 × 842 points is the A4 page size in PDF units.
        Loader.loadPDF(pdf).use { assertEquals(listOf(595f, 842f), it.pages.single().mediaBox.run { listOf(width, height) }) }
        // 31 lines no longer fit on one page, so the export spills onto a second.
        activity.edit("line\n".repeat(31))
        activity.binding.btnExportPdf.performClick()
        val long = activity.chosen().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        Loader.loadPDF(app.contentResolver.openInputStream(long)!!.use { it.readBytes() }).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun translateOpensTheWebTranslator() {
        val activity = open("Hello\nworld")
        activity.binding.btnTranslate.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The newline reaches the URL as %20, that is as a space, and English maps to tl=en.
        assertEquals("https://translate.google.com/?sl=auto&tl=en&text=Hello%20world&op=translate", view.dataString)
    }

    @Test
    fun shareOffersTheTextToAnyApp() {
        val activity = open("Shared words")
        activity.binding.btnShare.performClick()
        val send = activity.chosen()
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Shared words"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        val activity = open("Copied words")
        activity.binding.btnCopyResult.performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Copied words", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun blankTextGivesItsMessagesAndStartsAndSavesNothing() {
        // Whitespace-only text counts as empty for every action.
        val activity = open("  ")
        for ((button, message) in listOf(activity.binding.btnSpeak to R.string.msg_no_content, activity.binding.btnExportPdf to R.string.msg_no_content,
                activity.binding.btnTranslate to R.string.msg_no_content, activity.binding.btnShare to R.string.msg_no_share_content)) {
            ShadowToast.reset()
            button.performClick()
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
        }
        activity.binding.btnCopyResult.performClick()
        assertNull(app.getSystemService(ClipboardManager::class.java).primaryClip)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Blank text doesn't create a history row either.
        assertTrue(runBlocking { AppDatabase.getDatabase(app).historyDao().getAllHistory() }.isEmpty())
    }

    @Test
    fun backClosesTheScreenAndTheAdCounterStopsAtTwoWithNoAd() {
        val prefs = app.getSharedPreferences("AdPrefs", Context.MODE_PRIVATE)
        // Each open and back press adds one to interstitial_ad_count until it reaches 2, where it
        // stays: 1, 2, then 2.
        for (count in listOf(1, 2, 2)) {
            val activity = open(" ")
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
            assertEquals(count, prefs.getInt("interstitial_ad_count", 0))
        }
    }
}
