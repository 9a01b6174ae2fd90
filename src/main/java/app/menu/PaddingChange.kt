package app.menu

/**
 * Space the main screen's navigation bar and speed dial take from the content: [enabled] tells
 * whether the bar is shown, [size] its height (or rail width).
 */
class PaddingChange private constructor(
    @JvmField val enabled: Boolean,
    @JvmField val size: Int,
    @JvmField val speedDialShown: Boolean,
    @JvmField val containerPaddingBottom: Int,
) {
    class Builder {
        private var enabled = false
        private var size = 0
        private var speedDialShown = false
        private var containerPaddingBottom = 0

        fun navigationBarVisible(visible: Boolean) = apply { enabled = visible }
        fun navigationBarOffset(offset: Int) = apply { size = offset }
        fun speedDialShown(shown: Boolean) = apply { speedDialShown = shown }
        fun containerPaddingBottom(padding: Int) = apply { containerPaddingBottom = padding }
        fun build() = PaddingChange(enabled, size, speedDialShown, containerPaddingBottom)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
