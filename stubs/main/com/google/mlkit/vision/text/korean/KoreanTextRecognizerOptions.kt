/*
 * Stand-in for ML Kit's Korean text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
 * the recognizer reads with tesseract's kor language data.
 */
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "kor"

    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
