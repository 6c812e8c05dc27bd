/*
 * Stand-in for ML Kit's Japanese text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
 * the recognizer reads with tesseract's jpn language data.
 */
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "jpn"

    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
