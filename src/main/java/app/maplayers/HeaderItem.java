/*
 * Section heading entry in the map list, shown with a single caption view. It carries either a
 * literal title or a string resource, and it has no selection or pro state.
 */
package app.maplayers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;

import app.adapters.ItemBinder;

public class HeaderItem extends MapListItem {
    public HeaderItem(String title) {
        // Headers have no identifier, so they pass an empty name.
        super("");
        setTitle(title);
    }

    /**
     * A resource id of 0 counts as no caption, per hasCaptionResId.
     */
    public HeaderItem(int captionResId) {
        super("");
        setCaptionResId(captionResId);
    }

    public static ItemBinder<MapListItem> createViewHolder(Context context, GlideRequests glide, ViewGroup parent) {
        return new HeaderViewHolder(context, glide, parent);
    }

    @Override
    public ItemType getType() {
        return ItemType.HEADER;
    }

    public static class HeaderViewHolder extends ItemBinder<MapListItem> {
        public final TextView captionView;

        public HeaderViewHolder(Context context, GlideRequests glide, ViewGroup parent) {
            super(R.layout.view_header, context, glide, parent);
            captionView = getBinding().findView(R.id.header_caption);
        }

        /**
         * Left empty because a header's look does not depend on selection.
         */
        @Override
        public void bindItem(MapListItem item, boolean isSelected) {
            // everything is set up in bindCommon()
        }

        @Override
        public void bindCommon(MapListItem item) {
            // The resource caption wins over the title. When neither is set the text is not
            // touched, so a recycled view keeps its previous caption.
            if (item.hasCaptionResId()) {
                captionView.setText(item.getCaptionResId());
            } else if (item.hasTitle()) {
                captionView.setText(item.getTitle());
            }
        }
    }
}
