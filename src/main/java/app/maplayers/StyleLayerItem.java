/*
 * Defines the list entry for a map style and its row binder. The entry carries the style's raw
 * name, texts, help key, icon URL and pro feature, and reports STYLE so the adapter builds a
 * StyleViewHolder. That holder adds a dimmable preview image to the shared style row layout.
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

public class StyleLayerItem extends MapListItem {

    /**
     * name is the raw style name; applySelection turns it back into a BaseMapStyle.Name to find
     * the style on the current base map.
     */
    public StyleLayerItem(final String name, final String title, final String subtitle, final String helpKey, final String iconUrl, final int proFeature) {
        super(name);
        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setProFeature(proFeature);
    }

    /**
     * Called from the adapter's createRenderer for the STYLE view type.
     */
    public static ItemBinder<MapListItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragmentLink, BillingViewModel mapViewModel) {
        return new StyleViewHolder(context, glide, parent, fragmentLink, mapViewModel);
    }

    @Override
    public ItemType getType() {
        return ItemType.STYLE;
    }

    public static class StyleViewHolder extends MapStyleViewHolder {
        public final ImageView previewImage;

        public StyleViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragmentLink, BillingViewModel mapViewModel) {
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
