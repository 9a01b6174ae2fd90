/*
 * Mirrors the outcome of a Glide image request on a LoadingStateView. A failure shows the error
 * icon and arms a reload click that sets the view busy and notifies the adapter to rebind, while
 * success returns the view to idle.
 */
package com.zendelix.showcase

import android.graphics.drawable.Drawable
import app.ui.fragments.AdBannerFragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.showcase.framework.views.LoadingStateView

class LoadingStateListener(private val view: LoadingStateView, private val adapter: AdBannerFragment.AdBannerAdapter) : RequestListener<Drawable>
{
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean
    {
        view.setState(LoadingStateView.State.ERRONEOUS_ICON)
        view.setOnReloadClickListener {
            view.setState(LoadingStateView.State.BUSY)
            adapter.notifyDataSetChanged()
        }
        // Returning false lets Glide go on to the target's own failure handling.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean
    {
        view.setState(LoadingStateView.State.IDLE)
        return false
    }

}
