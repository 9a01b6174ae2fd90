/*
 * Wraps an inflated view and offers lookups of its children. The Factory methods inflate, create
 * and from all inflate without attaching the view to the container. inflateWithContext instead
 * builds an inflater from a context and adds the view to the container itself when one is given.
 * findEditText reaches the EditText held by a FloatingLabelLayout that it finds by id.
 */
package app.binding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.LayoutRes
import com.zendelix.framework.views.FloatingLabelLayout
import kotlin.jvm.JvmStatic

class LayoutHolder(val view: View) {
    /**
     * Every caller passes attachToRoot as false, so the container only supplies layout parameters
     * and the inflated root itself is stored in view.
     */
    private constructor(@LayoutRes layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean) : this(inflater.inflate(layoutResId, container, attachToRoot))

    /**
     * The caller chooses T and no type check is made here, so a mismatched type only shows up
     * where the result is used; the result is null when no view has the id.
     */
    fun <T : View?> findView(id: Int): T { return view.findViewById<T>(id) }

    fun find(id: Int): View? = view.findViewById(id)

    /**
     * Returns null when no view has this id.
     */
    fun findEditText(id: Int): EditText? { return view.findViewById<FloatingLabelLayout>(id)?.getEditText() }

    companion object Factory {
        @JvmStatic
        fun inflate(@LayoutRes layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?): LayoutHolder { return LayoutHolder(layoutResId, inflater, container, false) }

        @JvmStatic
        fun create(@LayoutRes layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?): LayoutHolder = inflate(layoutResId, inflater, container)

        @JvmStatic
        fun from(@LayoutRes layoutResId: Int, inflater: LayoutInflater, container: ViewGroup?): LayoutHolder = inflate(layoutResId, inflater, container)

        @JvmStatic
        fun inflateWithContext(@LayoutRes layoutResId: Int, context: Context, container: ViewGroup?): LayoutHolder {
            val inflater = LayoutInflater.from(context)
            val holder = LayoutHolder(layoutResId, inflater, container, false)
            // With a null container the view is created but attached to nothing.
            container?.addView(holder.view)
            return holder
        }
    }
}
