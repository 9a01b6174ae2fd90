package app.fragments

import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import com.zendelix.framework.views.SelectionButton
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * A convenience observer that redirects any `LiveData` value update to the given [Function1] lambda.
 */
internal class AnyFunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {

    /**
     * Exposing the lambda lets equals and hashCode compare observers by the wrapped function, so
     * two wrappers of one lambda count as the same observer.
     */
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: Any?) {
        function(t)
    }

    /**
     * Equality needs both interfaces plus the same delegate; any other observer type is never
     * equal.
     */
    override fun equals(other: Any?) = (other is Observer<*> && other is FunctionAdapter &&
        getFunctionDelegate() == other.getFunctionDelegate())

    override fun hashCode() = getFunctionDelegate().hashCode()

}

/**
 *  An image target that sets the loaded drawable on the [SelectionButton] of a [MiniRouteFragment].
 */
internal class ButtonImageTarget(
    size: Int, private val module: MiniRouteFragment, private val buttonIndex: Int
) : SimpleTarget<Drawable>(size, size) {

    /**
     * The button is looked up on each load, so a fragment whose button is gone silently skips the
     * image.
     */
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        module.findSelectionButton()?.setButtonImage(resource, buttonIndex)
    }

}

/**
 * Shows a route that was just made from another item. [Origin] names what it was made from; it
 * and the id of that item travel in the arguments of the route's detail page.
 */
object OriginType {
    enum class Origin { CONVERT_PLAN, CONVERT_TRACK, TRACK_RECORDER }

    @JvmStatic
    fun newInstance(tour: Tour, origin: Origin, originId: String?): OoiDetailsFragment =
        OoiDetailsFragment.newInstanceWithAction(tour.id, tour.title, tour.type, tour.primaryImage?.id, null, false, null).apply {
            arguments?.putSerializable("arg_origin", origin)
            arguments?.putString("arg_origin_id", originId)
        }
}
