/*
 * Stand-in for ML Kit's com.google.mlkit.common.model.DownloadConditions: the conditions for a
 * model download, which the stand-in translator has no need of.
 */
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}
