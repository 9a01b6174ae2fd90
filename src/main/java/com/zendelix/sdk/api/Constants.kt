/*
 * Holds SDK-wide constants and the batch size for each display option.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption

internal object Constants {
    internal const val VERSION = 1
    internal const val LOG_TAG = "OASDK"
    internal const val ID_REQUEST_MAX_SIZE = 35000

    @JvmStatic
    fun ooiRequestBlockSize(displayOption: DisplayOption?): Int {
        // VERBOSE gives 25, while SNIPPET, null and any other option give 50.
        return when (displayOption) {
            DisplayOption.VERBOSE -> 25
            DisplayOption.SNIPPET -> 50
            else -> 50
        }
    }
}
