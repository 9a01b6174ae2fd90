package app.fragments

import android.view.View
import com.zendelix.showcase.framework.MapContainerFragment

/** A screen laid over the map whose [fadeView] fades out (see [FadeOutListener]) and whose insets follow its layout (see [LayoutUpdateListener]). */
abstract class ImageOverlayFragment : MapContainerFragment() {
    abstract val fadeView: View?
}
