/*
 * Shows one scan result. It reads the image path, the recognized text and the detected language
 * name from the launching intent, saves a history record, and shows the image and the text on two
 * ViewPager2 pages whose tab buttons and underlines follow the selected page. The speak, PDF, web
 * translation, share and copy buttons all read the text through getLatestScannedText, so edits
 * made in the pager are used instead of the original extra. Text-to-speech, the banner ad and an
 * interstitial shown on every third back press are tied to the activity lifecycle, and the speech
 * engine is shut down in onDestroy.
 */
package com.jallevel.textscanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.jallevel.textscanner.databinding.ActivityResultBinding
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements OnInitListener because the activity passes itself to the TextToSpeech constructor, so
 * onInit runs once the engine is ready.
 */
class ResultActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    lateinit var binding: ActivityResultBinding

    /**
     * Set only when the interstitial load succeeds and cleared after the ad is dismissed;
     * onBackPressed treats null as not ready and leaves without an ad.
     */
    private var mInterstitialAd: InterstitialAd? = null

    private var tts: TextToSpeech? = null
    /**
     * Starts empty but is replaced by the intent extra, which may be null; getLatestScannedText
     * falls back to it when the pager adapter returns no text.
     */
    private var scannedText: String? = ""

    /**
     * Preference file and key holding how many back presses have passed since the last
     * interstitial; read and written only in onBackPressed.
     */
    private val PREFS_NAME = "AdPrefs"
    private val AD_COUNT_KEY = "interstitial_ad_count"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 화면 켜짐 유지
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // TTS 초기화
        tts = TextToSpeech(this, this)


        // Loading starts early so the ad has time to arrive before the user presses back; the load
        // is asynchronous and fills mInterstitialAd only on success.
        loadInterstitialAd() // 광고 미리 불러오기


        // 광고 상단 배너
        val adRequest = AdRequest.Builder().build()
        binding.adViewResult.loadAd(adRequest)


        // 데이터 수신
        val imagePath = intent.getStringExtra("image_path")
        // detected_lang is compared against localized language names from string resources in the
        // speak and translate code, so it is a display name, not a language code; a missing value
        // becomes empty and falls to English.
        scannedText = intent.getStringExtra("scanned_text")
        val detectedLang = intent.getStringExtra("detected_lang") ?: ""

        // 언어 태그 표시
        binding.tvLanguageTag.text = detectedLang

        // 기록 DB 저장
        saveToHistory(imagePath, scannedText, detectedLang)

        // 어댑터 연결 (이미지 & 텍스트 탭)
        val adapter = ResultPagerAdapter(imagePath, scannedText)
        // The adapter receives the original text; edits are read back from it later through
        // getCurrentEditedText.
        binding.viewPager.adapter = adapter

        // 페이지 변경 감지 (탭 디자인 업데이트)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Page 0 is the image tab, any other page the text tab.
                updateTabDesign(position == 0)
            }
        })

        // 탭 버튼 클릭 리스너
        binding.btnTabImage.setOnClickListener { binding.viewPager.currentItem = 0 }
        binding.btnTabText.setOnClickListener { binding.viewPager.currentItem = 1 }

        // TTS 음성 듣기
        binding.btnSpeak.setOnClickListener {
            val latestScannedText = getLatestScannedText()

            if (latestScannedText.isNotBlank()) {
                // Pressing while speech is playing stops it and restores the label, so the same
                // button toggles between speak and stop.
                if (tts?.isSpeaking == true) {
                    tts?.stop()
                    binding.btnSpeak.text = getString(R.string.btn_speak)
                } else {
                    // Matched against the same localized names as the language tag; any other
                    // name, including an empty one, uses English.
                    val locale = when (detectedLang) {
                        getString(R.string.lang_ko) -> Locale.KOREAN
                        getString(R.string.lang_ja) -> Locale.JAPANESE
                        getString(R.string.lang_zh) -> Locale.CHINESE
                        else -> Locale.ENGLISH
                    }
                    tts?.setLanguage(locale)

                    // The listener is set again before each speak so that onDone or onError
                    // returns the label to speak when playback ends.
                    setupTTSListener()

                    // QUEUE_FLUSH drops anything still queued; the utterance id is fixed because
                    // the listener ignores it.
                    tts?.speak(latestScannedText, TextToSpeech.QUEUE_FLUSH, null, "TTS_ID")
                    binding.btnSpeak.text = getString(R.string.btn_stop)
                }
            } else {
                Toast.makeText(this, getString(R.string.msg_no_content), Toast.LENGTH_SHORT).show()
            }
        }

        // PDF 저장 (안드로이드 기본 기능 사용)
        binding.btnExportPdf.setOnClickListener {
            val targetText = getLatestScannedText()
            Toast.makeText(this, getString(R.string.msg_pdf_starting), Toast.LENGTH_SHORT).show()
            createPdfAndShare(targetText)
        }

        // 번역 버튼 (이미지 텍스트용 - 외부 웹 새 창으로 열기)
        binding.btnTranslate.setOnClickListener {
            val latestScannedText = getLatestScannedText()

            if (latestScannedText.isNotBlank()) {
                // Line breaks become spaces and the text is URL-encoded before it goes into the
                // query; the target is the device locale's language code, for example ko on a
                // Korean device.
                val textToTranslate = latestScannedText.replace("\n", " ").trim()
                val url = "https://translate.google.com/?sl=auto&tl=${Locale.getDefault().language}&text=${Uri.encode(textToTranslate)}&op=translate"

                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                Toast.makeText(this, getString(R.string.msg_no_content), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnShare.setOnClickListener {
            val latestScannedText = getLatestScannedText()

            if (latestScannedText.isNotBlank()) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, latestScannedText)
                    type = "text/plain"
                }

                // Wrapped in a chooser so the user picks the receiving app each time.
                val shareIntent = Intent.createChooser(sendIntent, getString(R.string.msg_share_text))
                startActivity(shareIntent)
            } else {
                Toast.makeText(this, getString(R.string.msg_no_share_content), Toast.LENGTH_SHORT).show()
            }
        }

        // 클립보드 복사
        binding.btnCopyResult.setOnClickListener {
            val latestScannedText = getLatestScannedText()

            // Blank text is ignored silently here, while the other buttons show a toast.
            if (latestScannedText.isNotBlank()) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("scanned_text", latestScannedText)
                clipboard.setPrimaryClip(clip)
            }
        }

        // 텍스트 탭 쪽으로 스르륵 넘기는 안내 동작
        binding.viewPager.postDelayed({
            // Posted 800 ms later so the pager has a measured width. The drag moves one full width
            // to the left in 100 steps of width/100 pixels, with 500/100 = 5 ms between steps, and
            // lands on page 1, the text tab; for a 1080 px wide pager each step is 10.8 px.
            val duration = 500L
            val steps = 100
            val durationPerStep = duration / steps

            val maxPx = binding.viewPager.width.toFloat()
            val stepPx = maxPx / steps

            CoroutineScope(Dispatchers.Main).launch {
                binding.viewPager.beginFakeDrag()
                for (i in 1..steps) {
                    binding.viewPager.fakeDragBy(-stepPx) // 왼쪽으로 밀기
                    delay(durationPerStep)
                }
                // endFakeDrag lets the pager settle on the nearest page, which completes the move
                // to the text tab.
                binding.viewPager.endFakeDrag()
            }
        }, 800L)

    }

    /**
     * Runs once the engine is bound. Korean is set as the first language, and the speak button
     * later replaces it with the locale of the detected language; LANG_MISSING_DATA or
     * LANG_NOT_SUPPORTED only shows a warning and does not block speaking.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale.KOREAN)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, getString(R.string.msg_tts_unsupported), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, getString(R.string.msg_tts_fail), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stops and shuts down the engine and destroys the banner before calling super.
     */
    override fun onDestroy() {
        tts?.let {
            it.stop()
            it.shutdown()
        }

        // 배너 메모리 해제
        binding.adViewResult.destroy()

        super.onDestroy()
    }

    /**
     * Only non-blank text is stored; the insert runs on the IO dispatcher to keep the database
     * write off the main thread, with the current time as the timestamp.
     */
    private fun saveToHistory(imagePath: String?, text: String?, lang: String) {
        if (!text.isNullOrBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                val db = AppDatabase.getDatabase(this@ResultActivity)
                val item = ScanHistory(
                    scannedText = text,
                    imagePath = imagePath,
                    language = lang,
                    timestamp = System.currentTimeMillis()
                )
                db.historyDao().insert(item)
            }
        }
    }

    // 탭 디자인 변경 (선 색상 및 글씨 색상)
    private fun updateTabDesign(isImageTab: Boolean) {
        // Shows the underline only under the selected tab; the selected tab's text gets the first
        // color and the other tab the second.
        if (isImageTab) {
            binding.lineTabImage.visibility = View.VISIBLE
            binding.lineTabText.visibility = View.INVISIBLE

            binding.lineTabImage.setBackgroundColor(Color.parseColor("#2196F3"))

            binding.btnTabImage.setTextColor(Color.parseColor("#2196F3"))
            binding.btnTabText.setTextColor(Color.parseColor("#BBBBBB"))
        } else {
            binding.lineTabImage.visibility = View.INVISIBLE
            binding.lineTabText.visibility = View.VISIBLE

            binding.lineTabText.setBackgroundColor(Color.parseColor("#2196F3"))

            binding.btnTabImage.setTextColor(Color.parseColor("#BBBBBB"))
            binding.btnTabText.setTextColor(Color.parseColor("#2196F3"))
        }
    }


    // 안드로이드 기본 PDF 기능을 사용하여 추출하는 함수
    private fun createPdfAndShare(textToExport: String) {
        // Draws the text onto as many pages as it needs. The text is split on newlines and each
        // line is wrapped with breakText to the width between the 50-unit margins, 595 - 2 * 50 = 495.
        if (textToExport.isNotBlank()) {
            val pdfDocument = PdfDocument()

            val pageWidth = 595
            val pageHeight = 842

            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            var page = pdfDocument.startPage(pageInfo)

            var canvas = page.canvas
            val paint = Paint()
            paint.textSize = 14f
            paint.isAntiAlias = true

            val margin = 50f
            val maxTextWidth = pageInfo.pageWidth - (margin * 2)
            // y is the baseline of the next line; it starts at 60 and grows by 25 for each drawn
            // line.
            var y = 60f
            val lineHeight = 25f

            val lines = textToExport.split("\n")

            for (line in lines) {
                var remainingText = line

                while (remainingText.isNotEmpty()) {
                    // Once y passes 842 - 50 = 792, the next line goes to the top of a new page.
                    // Starting at 60, the 30th line is drawn at 60 + 29 * 25 = 785, and y then
                    // becomes 810.
                    if (y > pageInfo.pageHeight - margin) {
                        pdfDocument.finishPage(page)
                        page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page.info.pageNumber + 1).create())
                        canvas = page.canvas
                        y = 60f
                    }
                    // breakText with measureForwards true returns how many leading characters fit
                    // in maxTextWidth; that part is drawn and then cut off the front of
                    // remainingText.
                    val charactersToDraw = paint.breakText(remainingText, true, maxTextWidth, null)
                    val currentLineText = remainingText.substring(0, charactersToDraw)

                    canvas.drawText(currentLineText, margin, y, paint)
                    y += lineHeight
                    remainingText = remainingText.substring(charactersToDraw)
                }
            }

            // finishPage must come before writeTo, and close in finally releases the document
            // whether writing succeeded or not.
            pdfDocument.finishPage(page)

            val timeStamp = System.currentTimeMillis()
            // The file goes to cacheDir with the current milliseconds in its name, so each export
            // gets a new file.
            val pdfFile = File(cacheDir, "OCR_Result_$timeStamp.pdf")

            try {
                FileOutputStream(pdfFile).use { fos -> pdfDocument.writeTo(fos) }
                // Sharing starts only after writeTo returns; any exception from writing or sharing
                // is shown as a formatted error toast.
                sharePdfFile(pdfFile)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, String.format(getString(R.string.msg_error_occurred), e.message), Toast.LENGTH_SHORT).show()
            } finally {
                pdfDocument.close()
            }
        } else {
            Toast.makeText(this, getString(R.string.msg_no_content), Toast.LENGTH_SHORT).show()
        }
    }


    // 생성된 PDF를 공유하거나 외부 앱으로 여는 함수
    private fun sharePdfFile(file: File) {
        try {
            // The authority is the package name plus .fileprovider; getUriForFile throws
            // IllegalArgumentException if no configured provider path covers the cache file, and
            // the catch turns that into a toast.
            val authority = "$packageName.fileprovider"
            val pdfUri = FileProvider.getUriForFile(this, authority, file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, pdfUri)
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI
                // without a storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.msg_share_pdf)))
        } catch (e: Exception) {
            Toast.makeText(this, String.format(getString(R.string.msg_error_occurred), e.message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupTTSListener() {
            // Progress callbacks arrive off the main thread, so label updates are posted with
            // runOnUiThread.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
            }

            override fun onDone(utteranceId: String?) {
                runOnUiThread {
                    binding.btnSpeak.text = getString(R.string.btn_speak)
                }
            }

            override fun onError(utteranceId: String?) {
                runOnUiThread {
                    binding.btnSpeak.text = getString(R.string.btn_speak)
                }
            }
        })
    }

    /**
     * Maps the device language to one of six codes; any other language falls back to en.
     */
    private fun getSystemTargetLanguage(): String {
        return when (Locale.getDefault().language) {
            "ko" -> "ko"
            "ja" -> "ja"
            "zh" -> "zh"
            "fr" -> "fr"
            "de" -> "de"
            else -> "en"
        }
    }

    private fun translateTextInsideApp(text: String, sourceLangName: String) {
        // The source code comes from the same localized names as the speak locale, and unknown
        // names count as en; when source and target are the same, the method stops early with a
        // toast.
        val sourceLang = when (sourceLangName) {
            getString(R.string.lang_ko) -> "ko"
            getString(R.string.lang_ja) -> "ja"
            getString(R.string.lang_zh) -> "zh"
            else -> "en"
        }
        val targetLang = getSystemTargetLanguage()

        if (sourceLang == targetLang) {
            Toast.makeText(this, "이미 사용자 언어로 표시 중입니다.", Toast.LENGTH_SHORT).show()
            return
        }

        val options = TranslatorOptions.Builder()
            .setSourceLanguage(sourceLang)
            .setTargetLanguage(targetLang)
            .build()
        val translator = Translation.getClient(options)

        Toast.makeText(this, "번역 준비 중...", Toast.LENGTH_SHORT).show()

        // The model download waits for Wi-Fi, and translate runs only after the download task
        // succeeds; the failure listener is attached to the download task.
        val conditions = DownloadConditions.Builder().requireWifi().build()

        translator.downloadModelIfNeeded(conditions).addOnSuccessListener {
            // A successful translation replaces scannedText and installs a new adapter so the text
            // page shows the translation, then selects page 1.
            translator.translate(text).addOnSuccessListener { translatedText ->
                scannedText = translatedText

                val adapter = ResultPagerAdapter(intent.getStringExtra("image_path"), scannedText)
                binding.viewPager.adapter = adapter
                binding.viewPager.currentItem = 1

                Toast.makeText(this, "번역 완료", Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener { e ->
            Toast.makeText(this, "번역 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }


    private fun getLatestScannedText(): String {
        // The adapter's edited text is used when it is non-null; otherwise scannedText is used,
        // and an empty string when both are null.
        val adapter = binding.viewPager.adapter as? ResultPagerAdapter
        return adapter?.getCurrentEditedText() ?: scannedText ?: ""
    }


    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()

        // Only success is handled; after a failed load mInterstitialAd stays null and back presses
        // leave without an ad.
        InterstitialAd.load(
            this,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            }
        )
    }

    // 뒤로 가기 버튼 누를 때 실행
    override fun onBackPressed() {
        // The counter survives restarts in shared preferences. A stored 0 becomes 1 and 1 becomes
        // 2, then 2 becomes 3, which meets the threshold, shows the ad and resets the count to 0,
        // so an ad appears on every third back press.
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentCount = prefs.getInt(AD_COUNT_KEY, 0) + 1

        // 3번 중 1번만 광고 보여줌 (3회)
        if (currentCount >= 3) {
            // When no ad is loaded the count is not written, so the stored value stays at 2 and
            // the next back press tries again.
            if (mInterstitialAd != null) {
                // 카운트 초기화
                prefs.edit().putInt(AD_COUNT_KEY, 0).apply()

                // The callback is set before show, so leaving the activity waits until the ad is
                // dismissed or fails to show; both paths call the superclass back handling
                // directly.
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        mInterstitialAd = null
                        // 광고 닫히면 액티비티 종료 (시스템 뒤로가기 실행)
                        super@ResultActivity.onBackPressed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super@ResultActivity.onBackPressed()
                    }
                }
                mInterstitialAd?.show(this)
            } else {
                // 광고 준비 안 되면 그냥 종료
                super.onBackPressed()
            }
        } else {
            // 광고 안 보여줌 -> 카운트만 +1 하고 종료
            prefs.edit().putInt(AD_COUNT_KEY, currentCount).apply()
            super.onBackPressed()
        }
    }

    // 배너 광고 라이프사이클
    override fun onPause() {
        // Speech stops when the activity leaves the foreground, and the banner is paused here and
        // resumed in onResume.
        if (tts?.isSpeaking == true) {
            tts?.stop()
        }
        binding.adViewResult.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.adViewResult.resume()
    }


}
