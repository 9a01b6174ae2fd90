package transitions

import android.view.View
import androidx.core.util.Pair
import com.zendelix.sdk.objects.Identifiable

/** Transition names of shared images; a name only has to be the same on both screens. */
object ImageUrls {
    /** Views and fragments that hand their shared elements to a screen transition. */
    interface SharedElementProvider {
        fun getSharedElements(vararg extras: Any?): List<Pair<View, String>>
    }

    /** "image_" and the non-null ids joined by "_". */
    @JvmStatic
    fun transitionName(first: String?, second: String?): String = listOfNotNull("image", first, second).joinToString("_")

    /** The name of the primary [image] of the object [ooiId]. */
    @JvmStatic
    fun transitionNameOf(ooiId: String?, image: Identifiable?): String = transitionName(ooiId, image?.id)

    /** The name of the category icon of [item]. */
    @JvmStatic
    fun iconTransitionNameOf(item: Identifiable): String = "icon_" + item.id
}
