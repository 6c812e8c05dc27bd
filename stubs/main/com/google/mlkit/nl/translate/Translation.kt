/*
 * Stand-in for ML Kit translation (com.google.mlkit.nl.translate), which is not served here, and no
 * translator runs here offline: the model download and translate both fail with a plain message.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(text: String): Task<String>
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = OfflineTranslator(options)
}

private class OfflineTranslator(private val options: TranslatorOptions) : Translator {
    private fun noModel() = IllegalStateException(
        "No ${options.sourceLanguage}-${options.targetLanguage} translation model can be downloaded here.")

    override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(noModel())
    override fun translate(text: String): Task<String> = Tasks.forException(noModel())
}
