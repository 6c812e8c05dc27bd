/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), part of the text recognition
 * that is not served here (see com.google.mlkit.vision.text.TextRecognition): it holds the upright
 * bitmap for the recognizer.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** rotationDegrees is how far the bitmap must turn clockwise to stand upright. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
