/*
 * Base for a list row renderer: the constructor inflates the given layout under parent once, and
 * subclasses fill that binding for each item using the stored context and image request handle.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.binding.LayoutHolder;
import com.zendelix.sdk.GlideRequests;

public abstract class ItemBinder<T> {

    public final Context context;
    public final LayoutHolder binding;
    public final GlideRequests glide;

    public ItemBinder(int layout, Context context, GlideRequests glide, ViewGroup parent) {
        this.context = context;
        this.glide = glide;

        binding = LayoutHolder.inflate(layout, LayoutInflater.from(context), parent);
    }

    public Context getContext() {
        return context;
    }

    public GlideRequests getGlide() {
        return glide;
    }

    public LayoutHolder getBinding() {
        return binding;
    }

    public String getString(int stringRes) {
        return getContext().getString(stringRes);
    }

    /**
     * Called on each bind before bindCommon, with selected telling whether the item is in the
     * adapter's selection.
     */
    public abstract void bindItem(T item, boolean selected);

    public abstract void bindCommon(T item);
}
