/*
 * Defines the list entry for an activity map layer and its view holder. The entry is filled from
 * the constructor arguments. Its holder adds a preview image on top of the shared title, pro-label
 * and help handling.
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

public class ActivityLayerItem extends MapListItem {
    /**
     * name is passed to the base class as the identifier; the display fields are all set through
     * setters.
     */
    public ActivityLayerItem(String name, String title, String subtitle, String helpKey, String iconUrl, int proFeature) {
        super(name);
        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setProFeature(proFeature);
    }

    /**
     * Factory that binds this item type to its holder, which inflates list_item_map_style.
     */
    public static ItemBinder<MapListItem> createViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment,
            BillingViewModel availabilityProvider) {
        return new ActivityLayerViewHolder(context, glide, parent, fragment, availabilityProvider);
    }

    @Override
    public ItemType getType() {
        return ItemType.ACTIVITY_LAYER;
    }

    /**
     * Uses the shared style layout, whose preview image view must have the id preview.
     */
    public static class ActivityLayerViewHolder extends MapStyleViewHolder {

        public final ImageView previewView;

        public ActivityLayerViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment, BillingViewModel availabilityProvider) {
            super(R.layout.list_item_map_style, context, glide, parent, fragment, availabilityProvider);

            previewView = getBinding().findView(R.id.preview);
        }

        @Override
        public void bindCommon(MapListItem item) {
            super.bindCommon(item);

            // The preview fades with the same rule as the title: fully opaque only when the item
            // is both enabled and selected.
            previewView.setAlpha(alphaFor(item));

            // A null icon URL hides the preview with GONE, which frees its space in the layout.
            if (item.getIconUrl() != null) {
                previewView.setVisibility(View.VISIBLE);
                getGlide().load(OAImage.builder(item.getIconUrl()).build())
                        .into(previewView);
            } else {
                previewView.setVisibility(View.GONE);
            }
        }
    }
}
