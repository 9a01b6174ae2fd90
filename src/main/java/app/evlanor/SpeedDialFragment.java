/*
 * Fragment with no view of its own that holds the map fullscreen while resumed and releases
 * fullscreen only when a pause comes from its removal.
 */
package app.evlanor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zendelix.showcase.framework.MapContainerFragment;

public class SpeedDialFragment extends MapContainerFragment {
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer,
                             final Bundle pSavedInstanceState) {
        markInsetsDirty(null);
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Other pauses leave fullscreen on, since onResume sets it again anyway.
        if (isRemoving()) {
            getMapController().setMapFullscreen(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getMapController().setMapFullscreen(true);

    }

}
