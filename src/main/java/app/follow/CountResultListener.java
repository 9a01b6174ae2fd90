/*
 * Keeps the context, views, click listener and hide flag for a followers-count display until the
 * SDK delivers an Integer result. It then hands all of them, unchanged, along with that result to
 * FollowViews.bindFollowersCount. It keeps no other state and does no work of its own.
 */
package app.follow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.sdk.ResultListener;

/**
 * Forwards a result from the SDK to FollowViews.bindFollowersCount with the views and flags captured when
 * the listener was made.
 */
public final class CountResultListener implements ResultListener<Integer> {

    public final Context context;
    public final TextView textView;
    public final View.OnClickListener clickListener;
    public final boolean hideIfZero;
    public final View view;
    public final ViewGroup container;

    public CountResultListener(Context context, TextView textView, View.OnClickListener clickListener, boolean hideIfZero, View view, ViewGroup container) {
        super();
        this.context = context;
        this.textView = textView;
        this.clickListener = clickListener;
        this.hideIfZero = hideIfZero;
        this.view = view;
        this.container = container;
    }

    @Override
    public final void onResult(Integer result) {
        // The result is passed on still boxed, so a null result reaches bindFollowersCount as it
        // is.
        FollowViews.INSTANCE.bindFollowersCount(context, textView, clickListener, hideIfZero, view, container, result);
    }

}
