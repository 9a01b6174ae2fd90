/*
 * Wraps a BaseMap from the SDK as a selectable list entry and renders it with a preview image. All
 * display fields come straight from the BaseMap. The pay feature is first passed through the
 * LocationFix, so the price label logic in MapStyleViewHolder sees the resolved value.
 */
package app.maplayers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.project.map.BaseMap;

import app.adapters.ItemBinder;
import app.map2.LocationFix;
import app.support.BillingViewModel;
import dialog.BaseDialogFragment;

public class BaseMapItem extends MapListItem {
    public BaseMapItem(LocationFix mapFix, BaseMap baseMap) {
        // The BaseMap's name becomes the item's final identifier.
        super(baseMap.getName());

        setTitle(baseMap.getTitle());
        setSubtitle(baseMap.getSubtitle());
        setHelpKey(baseMap.getHelpKey());
        setIconUrl(baseMap.getIconUrl());
        setProFeature(baseMap.getProFeature());
        // The result of mapFix.resolvePayFeature is stored, not the BaseMap's own pay feature; a
        // null here makes the holder hide the price label.
        setPayFeature(mapFix.resolvePayFeature(baseMap.getPayFeature()));
    }

    public static ItemBinder<MapListItem> createViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment,
            BillingViewModel availabilityProvider) {
        return new BaseMapViewHolder(context, glide, parent, fragment, availabilityProvider);
    }

    @Override
    public ItemType getType() {
        return ItemType.BASE_MAP;
    }

    public static class BaseMapViewHolder extends MapStyleViewHolder {

        public final ImageView previewView;

        public BaseMapViewHolder(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment fragment,
                BillingViewModel availabilityProvider) {
            // Unlike the layer holders, this holder inflates list_item_base_map, which still needs
            // title, pro_info_label, help_info_label, border_imageview and preview views.
            super(R.layout.list_item_base_map, context, glide, parent, fragment, availabilityProvider);

            previewView = getBinding().findView(R.id.preview);
        }

        @Override
        public void bindCommon(MapListItem item) {
            super.bindCommon(item);

            // The preview is dimmed to 0.3 unless the item is enabled and selected.
            previewView.setAlpha(alphaFor(item));

            if (item.getIconUrl() != null) {
                previewView.setVisibility(View.VISIBLE);
                getGlide().load(OAImage.builder(item.getIconUrl()).build()).into(previewView);
            } else {
                previewView.setVisibility(View.GONE);
            }
        }
    }
}
