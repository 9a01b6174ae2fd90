/*
 * Two display modes, each carrying its lowercase string form in rawValue.
 */
package com.zendelix.sdk.api.contents

public enum class DisplayOption(public val rawValue: String) {

    VERBOSE("verbose"),
    SNIPPET("snippet")
}
