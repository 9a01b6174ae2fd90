package app.window

import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

object WindowInsetsHelper {

    /** With [transparent] the content is drawn edge to edge behind transparent status and navigation bars; otherwise the bars keep their own space. */
    @JvmStatic
    fun setSystemBarsTransparent(window: Window, transparent: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, !transparent)
        if (transparent) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }
}
