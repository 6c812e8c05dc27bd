/*
 * Stand-in for ML Kit text recognition (com.google.mlkit.vision.text): only the Latin artifact is
 * served, and its recognizer needs a phone's native libraries. This one does the real work with
 * Debian's tesseract: process writes the bitmap as a PNG to a temporary file, runs
 * `tesseract FILE stdout -l LANG` off the main thread with the language that the options name, and
 * completes the Task with tesseract's output, trimmed; a failure to run it fails the Task. As with
 * the real Task, listeners run on the main thread.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

interface TextRecognizerOptionsInterface {
    /** tesseract's name of the language: eng, kor, jpn or chi_sim. */
    val tesseractLanguage: String
}

class Text(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer(options.tesseractLanguage)
}

private class TesseractRecognizer(private val language: String) : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val png = File.createTempFile("scan", ".png")
        png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        thread {
            try {
                val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val output = process.inputStream.bufferedReader().readText()
                val exit = process.waitFor()
                if (exit != 0) throw IOException("tesseract -l $language exited with $exit")
                source.setResult(Text(output.trim()))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }
        return source.task
    }
}
