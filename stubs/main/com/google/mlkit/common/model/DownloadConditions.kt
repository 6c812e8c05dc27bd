/*
 * Stand-in for ML Kit's DownloadConditions (com.google.mlkit.common.model), used with the
 * translation stand-in (com.google.mlkit.nl.translate.Translation), which downloads nothing.
 */
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun requireWifi() = this
        fun build() = DownloadConditions()
    }
}
