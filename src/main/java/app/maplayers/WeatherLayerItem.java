/*
 * Defines the list entry for a style-specific weather overlay and its row binder. The entry
 * carries the overlay's raw name, texts, help key, icon URL and pro feature, and reports
 * WEATHER_LAYER so the adapter builds a WeatherLayerViewHolder. That holder uses the same row
 * layout as style entries, with a dimmable preview image.
 */
package app.maplayers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;

import app.adapters.ItemBinder;
import app.support.BillingViewModel;

import dialog.BaseDialogFragment;

public class WeatherLayerItem extends MapListItem {

    /**
     * name is the raw overlay name; applySelection looks it up among the base map's overlays
     * first, then among the styles' specific overlays.
     */
    public WeatherLayerItem(final String name, final String title, final String subtitle, final String helpKey, final String iconUrl, final int proFeature) {
        super(name);
        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setProFeature(proFeature);
    }

    /**
     * Called from the adapter's createRenderer for the WEATHER_LAYER view type.
     */
    public static ItemBinder<MapListItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragmentLink, BillingViewModel mapViewModel) {
        return new WeatherLayerViewHolder(context, glide, parent, fragmentLink, mapViewModel);
    }

    @Override
    public ItemType getType() {
        return ItemType.WEATHER_LAYER;
    }

    public static class WeatherLayerViewHolder extends MapStyleViewHolder {
        public final ImageView previewImage;

        public WeatherLayerViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragmentLink, BillingViewModel mapViewModel) {
            // Uses the same list_item_map_style layout as style rows.
            super(R.layout.list_item_map_style, context, glide, parent, fragmentLink, mapViewModel);

            previewImage = (ImageView) getBinding().findView(R.id.preview);
        }

        @Override
        public void bindCommon(final MapListItem item) {
            super.bindCommon(item);

            // The preview takes its alpha from alphaFor, which is set even when the image ends up
            // hidden.
            previewImage.setAlpha(this.alphaFor(item));

            // With no icon URL the preview is removed from the layout with GONE; otherwise Glide
            // loads the icon into it.
            if (item.getIconUrl() != null) {
                previewImage.setVisibility(View.VISIBLE);
                getGlide()
                        .load(OAImage.builder(item.getIconUrl()).build())
                        .into(previewImage);
            } else {
                previewImage.setVisibility(View.GONE);
            }
        }
    }
}
