/*
 * Holds the shared state of every map list row, and each subclass supplies its row kind through
 * getType. The fields are plain and mutable. Selection and enabled flags are changed after
 * construction and read by the view holders when they bind the row.
 */
package app.maplayers;

import com.zendelix.sdk.objects.project.map.PayFeature;

public abstract class MapListItem {

    /**
     * Each kind has a fixed numeric id, which fromId turns back into a kind.
     */
    public enum ItemType {
        HEADER(0),
        BASE_MAP(1),
        STYLE(2),
        ACTIVITY_LAYER(3),
        ADDITIONAL_LAYER(4),
        WEATHER_LAYER(5);

        private final int mId;

        ItemType(int id) {
            mId = id;
        }

        public static ItemType[] getAllTypes() {
            // The returned array follows declaration order and contains all six kinds.
            return new ItemType[]{HEADER, BASE_MAP, STYLE, ACTIVITY_LAYER, ADDITIONAL_LAYER, WEATHER_LAYER};
        }

        /**
         * Linear search over values(). Any id outside 0 to 5, for example 9, yields HEADER.
         */
        public static ItemType fromId(int id) {
            for (ItemType f : values()) {
                if (f.getId() == id) return f;
            }
            return HEADER; // unknown ids fall back to HEADER
        }

        public int getId() {
            return mId;
        }

        public boolean isNotHeader() {
            return this != HEADER;
        }

        public boolean isAdditionalLayer() {
            return this == ADDITIONAL_LAYER;
        }
    }

    public abstract ItemType getType();

    public final String name;

    /**
     * 0 means no resource caption; HeaderViewHolder and MapStyleViewHolder check this through
     * hasCaptionResId.
     */
    public int captionResId;
    public String title;
    public String subtitle;
    public String iconUrl;
    public String helpKey;
    /**
     * MapStyleViewHolder gives 0, 1 and 2 their own icon labels; any other value falls through to
     * the pay feature check.
     */
    public int proFeature;
    /**
     * Consulted by the holder only when proFeature is not 0, 1 or 2.
     */
    public PayFeature payFeature;

    public boolean selected;
    /**
     * Rows start enabled; a disabled row is dimmed and never gets the highlighted border.
     */
    public boolean enabled = true;

    public MapListItem(String name) {
        this.name = name;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public PayFeature getPayFeature() {
        return payFeature;
    }

    public int getProFeature() {
        return proFeature;
    }

    public String getTitle() {
        return title;
    }

    public int getCaptionResId() {
        return captionResId;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public boolean hasCaptionResId() {
        return captionResId != 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHelpKey(String helpKey) {
        this.helpKey = helpKey;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPayFeature(PayFeature payFeature) {
        this.payFeature = payFeature;
    }

    public void setProFeature(int proFeature) {
        this.proFeature = proFeature;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCaptionResId(int captionResId) {
        this.captionResId = captionResId;
    }
}
