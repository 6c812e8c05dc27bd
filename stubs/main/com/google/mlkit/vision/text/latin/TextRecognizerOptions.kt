/*
 * Stand-in for ML Kit's Latin text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
 * the recognizer reads with tesseract's eng language data.
 */
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "eng"

    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
