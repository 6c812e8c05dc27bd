/*
 * Camera screen that turns printed text into a scan result. CameraX binds only a back-camera
 * preview, with pinch zoom, tap to focus and a torch; a capture reads the preview's current
 * bitmap, crops it to the on-screen scan guide and runs ML Kit text recognition. The gallery
 * button goes through the cropper and decodes the cropped image into the same recognition step.
 * Non-blank text is saved with its image as a JPEG in the app's external files folder and handed
 * to ResultActivity. selectedLanguage, taken from the device locale or the language dialog, picks
 * both the recognizer and the language label.
 */
package com.jallevel.textscanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jallevel.textscanner.databinding.ActivityMainBinding
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Request code matched in onRequestPermissionsResult for the camera permission request.
 */
private const val REQUEST_CODE_PERMISSIONS = 10

class MainActivity : AppCompatActivity() {

    /**
     * Created by setupZoom and fed every touch on the preview by the touch listener.
     */
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * Set once the preview is bound; stays null if binding fails, so zoom, focus and torch calls
     * through it do nothing.
     */
    private var camera: Camera? = null
    private var isFlashOn = false
    private lateinit var binding: ActivityMainBinding
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Recognition language code, one of ko, ja, zh or en, replaced in onCreate from the device
     * locale.
     */
    private var selectedLanguage = "ko"

    // 갤러리 선택기 등록
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) processGalleryImage(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The splash stays up while the condition is true, so it shows for about one second after
        // the layout is set.
        var isVisible = false
        splashScreen.setKeepOnScreenCondition { !isVisible }
        binding.root.postDelayed({ isVisible = true }, 1000)

        // The banner request is sent right after starting SDK initialization, without waiting for
        // its callback.
        MobileAds.initialize(this) { }
        val adRequest = AdRequest.Builder().build()
        binding.adViewMain.loadAd(adRequest)

        // Keeps the display awake while this window is shown, so the preview does not dim during
        // aiming.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        checkFirstRunGuide()
        // The language must be chosen before the button label is set from it.
        initDefaultLanguageByDevice()
        updateLanguageButtonText()

        ViewCompat.setOnApplyWindowInsetsListener(binding.adViewMain) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Lifts the banner above the navigation bar by the bottom system-bar inset; the insets
            // are returned unchanged.
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = systemBars.bottom
            view.layoutParams = params
            insets
        }

        binding.btnHistory.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        binding.btnLanguage.setOnClickListener { showLanguageSelectionDialog() }

        binding.btnCapture.setOnClickListener { view ->
            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                captureAndRecognize()
            }.start()
        }

        binding.btnFlash.setOnClickListener { toggleFlash() }

        // 갤러리 버튼 클릭 시 CropImage API 실행
        binding.btnGallery.setOnClickListener {
            // The cropped result comes back through cropImage as a JPEG at quality 90 with a free
            // aspect ratio.
            cropImage.launch(
                CropImageContractOptions(
                    uri = null, // null이면 갤러리(이미지 선택)를 자동으로 띄웁니다.
                    cropImageOptions = CropImageOptions(
                        imageSourceIncludeGallery = true,
                        imageSourceIncludeCamera = false,
                        guidelines = CropImageView.Guidelines.ON,
                        autoZoomEnabled = true,
                        initialCropWindowPaddingRatio = 0.2f,
                        fixAspectRatio = false,
                        borderCornerThickness = 8f,
                        borderCornerLength = 20f,
                        activityTitle = "",
                        outputCompressFormat = Bitmap.CompressFormat.JPEG,
                        outputCompressQuality = 90
                    )
                )
            )
        }

        // Created before the camera starts because the touch listener attached after binding reads
        // it.
        scaleGestureDetector = setupZoom()

        // Without the permission, the camera starts in onRequestPermissionsResult once the user
        // grants it.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS)
        }

        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        val executor = ContextCompat.getMainExecutor(this)

        // Runs on the main thread once the provider is ready.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(binding.viewFinder.surfaceProvider)
            }
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Clears any earlier bindings, then binds the preview to this activity's lifecycle
                // so the camera starts and stops with it.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview)
                // Touch handling is attached only after a successful bind.
                setupTouchToFocus()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, executor)
    }

    private fun setupTouchToFocus() {
        binding.viewFinder.setOnTouchListener { v, event ->
            scaleGestureDetector.onTouchEvent(event)

            if (event.action == MotionEvent.ACTION_UP) {
                if (!scaleGestureDetector.isInProgress) {
                    val factory = binding.viewFinder.meteringPointFactory
                    val point = factory.createPoint(event.x, event.y)
                    // Autofocus on the tapped point, cancelled after three seconds.
                    val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS).build()
                    camera?.cameraControl?.startFocusAndMetering(action)
                    showFocusRing(event.x, event.y)
                    v.performClick()
                }
            }
            // Consuming every event keeps the preview receiving the whole gesture.
            true
        }
    }

    private fun setupZoom(): ScaleGestureDetector {
        return ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The new ratio is the current one times the gesture's scale factor, e.g. 2.0 ×
                // 1.1 = 2.2; 1.0 is assumed before any zoom state exists.
                val currentRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f
                val delta = detector.scaleFactor
                camera?.cameraControl?.setZoomRatio(currentRatio * delta)
                return true
            }
        })
    }

    private fun captureAndRecognize() {
        // The button stays disabled until a result screen opens and onResume re-enables it, or an
        // error path below restores it.
        binding.btnCapture.isEnabled = false
        binding.loadingBar.visibility = View.VISIBLE

        // Half-transparent white overlay that fades out over 300 ms and removes itself, acting as
        // a shutter flash.
        val flashView = View(this).apply {
            setBackgroundColor(Color.WHITE)
            alpha = 0.5f
        }
        binding.root.addView(flashView)
        flashView.animate().alpha(0f).setDuration(300).withEndAction {
            binding.root.removeView(flashView)
        }.start()

        // The preview view's current frame; null when no frame is shown yet, which ends the
        // capture without a message.
        val bitmap = binding.viewFinder.bitmap
        if (bitmap == null) {
            binding.btnCapture.isEnabled = true
            binding.loadingBar.visibility = View.GONE
            return
        }

        try {
            val targetRect = calculateScanRect(bitmap.width, bitmap.height)
            // Only the part under the scan guide is recognized; an invalid rectangle makes
            // createBitmap throw into the catch below.
            val croppedBitmap = Bitmap.createBitmap(bitmap, targetRect.left, targetRect.top, targetRect.width(), targetRect.height())
            // Display name passed on with the result; an unknown code is labeled English.
            val langName = when (selectedLanguage) {
                "ko" -> getString(R.string.lang_ko)
                "en" -> getString(R.string.lang_en)
                "ja" -> getString(R.string.lang_ja)
                "zh" -> getString(R.string.lang_zh)
                else -> getString(R.string.lang_en)
            }

            runFinalRecognition(croppedBitmap, getLanguageOptions(selectedLanguage), langName)
        } catch (e: Exception) {
            binding.btnCapture.isEnabled = true
            binding.loadingBar.visibility = View.GONE
            Toast.makeText(this, getString(R.string.msg_process_error), Toast.LENGTH_SHORT).show()
        }
    }

    // 크롭 결과를 받아 이미지 인식으로 넘김
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            // Only a successful crop with a URI moves on; a failed or cancelled crop just hides
            // the loader.
            val uriContent = result.uriContent

            if (uriContent != null) {
                Log.d("CROP_CHECK", "전달된 URI: $uriContent")
                processGalleryImage(uriContent)
            }
        } else {
            binding.loadingBar.visibility = View.GONE
        }
    }

    private fun processGalleryImage(uri: Uri) {
        binding.loadingBar.visibility = View.VISIBLE
        try {
            val inputStream = contentResolver.openInputStream(uri)
            // Decodes the whole image at full size; a null result from an unreadable image is
            // thrown into the same error path.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            if (bitmap != null) {
                val options = getLanguageOptions(selectedLanguage)
                val langName = when (selectedLanguage) {
                    "ko" -> getString(R.string.lang_ko)
                    "en" -> getString(R.string.lang_en)
                    "ja" -> getString(R.string.lang_ja)
                    "zh" -> getString(R.string.lang_zh)
                    else -> getString(R.string.lang_en)
                }
                runFinalRecognition(bitmap, options, langName)
            } else throw Exception("Bitmap is null")
        } catch (e: Exception) {
            e.printStackTrace()
            binding.loadingBar.visibility = View.GONE
            Toast.makeText(this, getString(R.string.msg_process_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getLanguageOptions(code: String): TextRecognizerOptionsInterface {
        // Korean, Japanese and Chinese use their own recognizers; every other code uses the
        // default Latin-script one.
        return when (code) {
            "ko" -> KoreanTextRecognizerOptions.Builder().build()
            "ja" -> JapaneseTextRecognizerOptions.Builder().build()
            "zh" -> ChineseTextRecognizerOptions.Builder().build()
            else -> TextRecognizerOptions.DEFAULT_OPTIONS
        }
    }

    private fun runFinalRecognition(bitmap: Bitmap, options: TextRecognizerOptionsInterface, langName: String) {
        val recognizer = TextRecognition.getClient(options)
        // Rotation 0 means the bitmap is read upright as it is.
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { visionText ->
                if (visionText.text.isNotBlank()) {
                    processFinalResult(visionText.text, bitmap, langName)
                } else {
                    Toast.makeText(this, getString(R.string.msg_no_text_found), Toast.LENGTH_SHORT).show()
                    binding.btnCapture.isEnabled = true
                    binding.loadingBar.visibility = View.GONE
                }
            }
            .addOnFailureListener {
                binding.loadingBar.visibility = View.GONE
                binding.btnCapture.isEnabled = true
                Toast.makeText(this, getString(R.string.msg_process_error), Toast.LENGTH_SHORT).show()
            }
    }

    private fun processFinalResult(text: String, bitmap: Bitmap, langName: String) {
        // The file name uses the current millisecond time, so each scan gets its own file.
        val imageFile = File(getExternalFilesDir(null), "scan_${System.currentTimeMillis()}.jpg")
        FileOutputStream(imageFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        // Passes the text, the absolute image path and the language label as extras.
        val intent = Intent(this, ResultActivity::class.java).apply {
            putExtra("scanned_text", text)
            putExtra("image_path", imageFile.absolutePath)
            putExtra("detected_lang", langName)
        }
        startActivity(intent)
        // Only the loader is hidden here; the capture button is re-enabled in onResume when this
        // screen returns.
        binding.loadingBar.visibility = View.GONE
    }

    private fun showLanguageSelectionDialog() {
        // Labels and codes are parallel arrays, so the tapped index selects from both.
        val languages = arrayOf(getString(R.string.lang_ko), getString(R.string.lang_ja), getString(R.string.lang_zh), getString(R.string.lang_en))
        val codes = arrayOf("ko", "ja", "zh", "en")
        AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_select_lang)).setItems(languages) { _, which ->
            selectedLanguage = codes[which]
            updateLanguageButtonText()
            Toast.makeText(this, String.format(getString(R.string.msg_lang_changed), languages[which]), Toast.LENGTH_SHORT).show()
        }.show()
    }

    private fun initDefaultLanguageByDevice() {
        // Any device language other than Korean, Japanese or Chinese falls back to English.
        selectedLanguage = when (Locale.getDefault().language) {
            "ko" -> "ko"
            "ja" -> "ja"
            "zh" -> "zh"
            else -> "en"
        }
    }

    private fun updateLanguageButtonText() {
        binding.btnLanguage.text = when (selectedLanguage) {
            "ko" -> getString(R.string.lang_ko)
            "ja" -> getString(R.string.lang_ja)
            "zh" -> getString(R.string.lang_zh)
            else -> getString(R.string.lang_en)
        }
    }

    private fun calculateScanRect(width: Int, height: Int): Rect {
        // Maps the guide's view coordinates into bitmap pixels by the ratio of bitmap size to root
        // size; e.g. a 1080-wide bitmap under a 540-wide root gives scale 2, so a guide left of 50
        // becomes 100.
        val screenW = binding.root.width.toFloat()
        val screenH = binding.root.height.toFloat()
        val scaleX = width / screenW
        val scaleY = height / screenH
        // Clamping keeps every edge inside the bitmap, with left and top at most 10 pixels short
        // of the far side and right and bottom at least 10.
        return Rect(
            (binding.scanGuide.left * scaleX).toInt().coerceIn(0, width - 10),
            (binding.scanGuide.top * scaleY).toInt().coerceIn(0, height - 10),
            (binding.scanGuide.right * scaleX).toInt().coerceIn(10, width),
            (binding.scanGuide.bottom * scaleY).toInt().coerceIn(10, height)
        )
    }

    private fun toggleFlash() {
        // The state flips first so the torch, the icon and the yellow tint all follow the new
        // value.
        isFlashOn = !isFlashOn
        camera?.cameraControl?.enableTorch(isFlashOn)
        binding.btnFlash.setImageResource(if (isFlashOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
        if (isFlashOn) binding.btnFlash.setColorFilter(Color.YELLOW) else binding.btnFlash.clearColorFilter()
    }

    private fun showFocusRing(x: Float, y: Float) {
        val focusView = View(this).apply {
            setBackgroundResource(R.drawable.bg_focus_ring)
            // A 150-pixel square centered on the touch by subtracting half its size.
            layoutParams = FrameLayout.LayoutParams(150, 150)
            translationX = x - 75
            translationY = y - 75
        }
        binding.root.addView(focusView)
        // Grows to 1.2 times its size and fades out over 300 ms, then removes itself.
        focusView.animate().setDuration(300).scaleX(1.2f).scaleY(1.2f).alpha(0f).withEndAction {
            binding.root.removeView(focusView)
        }.start()
    }

    private fun checkFirstRunGuide() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The flag defaults to true and is cleared after the first showing, so later calls, such
        // as the one after a permission grant, do nothing.
        if (prefs.getBoolean("is_first_run", true)) {
            showLanguageGuideTooltip()
            prefs.edit().putBoolean("is_first_run", false).apply()
        }
    }

    private fun showLanguageGuideTooltip() {
        val tooltip = layoutInflater.inflate(R.layout.layout_guide_tooltip, binding.root, false)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Placed under the language button, centered, 10 pixels below it.
            addRule(RelativeLayout.BELOW, R.id.btnLanguage)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            topMargin = 10
        }
        binding.root.addView(tooltip, params)
        val anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        tooltip.startAnimation(anim)
        // A tap removes the tooltip at once; otherwise it is removed after ten seconds if still
        // attached.
        tooltip.setOnClickListener { binding.root.removeView(tooltip) }
        tooltip.postDelayed({
            // The parent check skips removal when a tap has already taken it out.
            if (tooltip.parent != null) binding.root.removeView(tooltip)
        }, 10000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The screen cannot work without the camera, so a denial closes the activity.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
                checkFirstRunGuide()
            } else {
                Toast.makeText(this, "카메라 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun allPermissionsGranted() = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        // The ad view is destroyed before the activity's own teardown.
        binding.adViewMain.destroy()
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    override fun onPause() {
        binding.adViewMain.pause()
        super.onPause()
        // Turns the torch off when leaving; toggleFlash also resets the icon and tint.
        if (isFlashOn) toggleFlash()
    }

    override fun onResume() {
        super.onResume()
        binding.adViewMain.resume()
        // Re-enables capture after returning from the result screen, whose launch leaves the
        // button disabled.
        binding.btnCapture.isEnabled = true
    }
}
