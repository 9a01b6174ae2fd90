/*
 * Defines the list entry for an additional map layer and its view holder. The constructor copies
 * the given strings and the pro level into the item. The holder dims a preview image with the
 * shared alpha rule and loads the icon through Glide when a URL exists.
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

public class AdditionalLayerItem extends MapListItem {

    /**
     * name identifies the layer to the base class, while title and subtitle are the display text.
     */
    public AdditionalLayerItem(String name, String title, String subtitle, String helpKey, String iconUrl, int proFeature) {
        super(name);
        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setProFeature(proFeature);
    }

    /**
     * Factory that pairs this item type with AdditionalLayerViewHolder, which uses the same layout
     * as activity layers.
     */
    public static ItemBinder<MapListItem> createViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment,
            BillingViewModel availabilityProvider) {
        return new AdditionalLayerViewHolder(context, glide, parent, fragment, availabilityProvider);
    }

    @Override
    public ItemType getType() {
        return ItemType.ADDITIONAL_LAYER;
    }

    public static class AdditionalLayerViewHolder extends MapStyleViewHolder {

        public final ImageView previewView;

        public AdditionalLayerViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment, BillingViewModel availabilityProvider) {
            super(R.layout.list_item_map_style, context, glide, parent, fragment, availabilityProvider);
            previewView = getBinding().findView(R.id.preview);
        }

        @Override
        public void bindCommon(MapListItem item) {
            super.bindCommon(item);

            // The preview takes the shared alpha, 1 when the item is enabled and selected and 0.3
            // otherwise.
            previewView.setAlpha(alphaFor(item));

            // Without an icon URL the preview is set to GONE, so a recycled holder does not keep
            // showing an earlier image.
            if (item.getIconUrl() != null) {
                previewView.setVisibility(View.VISIBLE);
                getGlide().load(OAImage.builder(item.getIconUrl()).build()).into(previewView);
            } else {
                previewView.setVisibility(View.GONE);
            }
        }
    }
}
