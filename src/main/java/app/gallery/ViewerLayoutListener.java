/*
 * Waits until the viewer's pager has been laid out once, then removes itself, adds the fragment as
 * page-change listener and runs onPageSelected for the current index.
 */
package app.gallery;

import android.view.ViewTreeObserver;

public class ViewerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ImageViewerFragment fragment;

    public ViewerLayoutListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        ImageViewerFragment.viewPagerOf(fragment).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ImageViewerFragment.viewPagerOf(fragment).addOnPageChangeListener(fragment);
        fragment.onPageSelected(ImageViewerFragment.currentIndexOf(fragment));
    }
}
