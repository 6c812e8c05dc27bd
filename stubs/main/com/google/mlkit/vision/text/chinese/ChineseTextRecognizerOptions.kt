/*
 * Stand-in for ML Kit's Chinese text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
 * the recognizer reads with tesseract's chi_sim language data.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
