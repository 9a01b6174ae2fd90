package app.ui.fragments;

import android.view.View;

/** Layout change listener that reports only changes of the view's bounds. */
public abstract class SimpleLayoutChangeListener implements View.OnLayoutChangeListener {

    public abstract void onLayoutChanged();

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            onLayoutChanged();
        }
    }
}
