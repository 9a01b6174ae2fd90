package app.evlanor;

import android.app.Activity;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.gozo.R;

import app.display.DimensionUtils;

/**
 * Configuration of the map's speed dial menu, created through {@link SpeedDialOptionsBuilder}.
 * <p>
 * Unset int values are -1, unset object values are null.
 * </p>
 */
public class SpeedDialOptions {
    /**
     * When true the menu starts open; there is no unset state, false is the default.
     */
    public final boolean   expanded;

    /**
     * Start, top, unused, end; -1 marks a side that was not set. Shared with the builder that made
     * it.
     */
    public final int []    insets;

    /**
     * Same layout and sentinel as insets; only top and end have setters.
     */
    public final int []    margins;

    public final Integer   iconRes;

    public final Boolean   labelsEnabled;

    public final Boolean   animated;

    public final Boolean   closeOnSelect;

    public final Boolean   enabled;

    /**
     * Corner radius, -1 when not set.
     */
    public final int       radius;

    public final Boolean   dismissible;

    public final Integer   titleRes;

    /**
     * Null when no menu resource was given; setMenuResId accepts null and stores it as is.
     */
    public final Integer   menuResId;

    public final Boolean   bottomButtonsVisible;

    public final Boolean   mapScaleViewEnabled;

    public final Boolean   legendEnabled;

    /**
     * Map settings no caller changes yet: always interactive, other values unset (null keeps the current one).
     */
    public final boolean   interactive = true;

    public final Integer   compassVisibility = null;

    /**
     * The map legend's top: below the top inset (the page's bars over the map), null while that is not set.
     */
    public final Integer   legendPaddingTop;

    public final Boolean   mapLockButtonEnabled = null, facilityButtonEnabled = null;

    public final int[]     fullscreenPadding = null;

    public final int       mapScalePadding = 0;

    /**
     * Provides a builder for this class.
     */
    public static SpeedDialOptionsBuilder Builder() {
        return new SpeedDialOptionsBuilder();
    }

    /**
     * Builder class for the SpeedDialOptions configuration.
     * Insets and margins are stored as {start, top, -, end}.
     */
    public static final class SpeedDialOptionsBuilder {
        private boolean expanded   = false;

        /**
         * Index 2 has no setter or getter and stays -1.
         */
        private int []  insets     = new int[] { -1, -1, -1, -1 };

        private int []  margins    = new int[] { -1, -1, -1, -1 };

        private int     radius     = -1;

        private Integer iconRes      = null;

        private Boolean labelsEnabled = null;

        /**
         * Not copied into SpeedDialOptions, so this value is lost on build and never restored by
         * toBuilder.
         */
        private Boolean tooltipEnabled = null;

        private Boolean animated  = null;

        private Boolean closeOnSelect = null;

        private Boolean enabled       = null;

        private Boolean dismissible   = null;

        private Integer menuResId     = null;

        private Integer titleRes      = null;

        private Boolean bottomButtonsVisible = null, mapScaleViewEnabled = null, legendEnabled = null;

        public SpeedDialOptionsBuilder showControls(boolean show) {
            this.bottomButtonsVisible = show;
            return this;
        }

        public SpeedDialOptionsBuilder showScaleBar(boolean show) {
            this.mapScaleViewEnabled = show;
            return this;
        }

        public SpeedDialOptionsBuilder showAttribution(boolean show) {
            this.legendEnabled = show;
            return this;
        }

        /**
         * @return the bottom margin of the map controls, -1 if not set
         */
        public float bottomOffset() {
            return this.margins[3];
        }

        /**
         * @return the start inset of the map controls, 0 if not set
         */
        public float horizontalOffset() {
            return Math.max(this.insets[0], 0);
        }

        public SpeedDialOptionsBuilder setInsetStart(int start) {
            this.insets[0] = start;
            return this;
        }

        public SpeedDialOptionsBuilder setInsetTop(int top) {
            this.insets[1] = top;
            return this;
        }

        public SpeedDialOptionsBuilder setInsetEnd(int end) {
            this.insets[3] = end;
            return this;
        }

        public SpeedDialOptionsBuilder setMarginTop(int top) {
            this.margins[1] = top;
            return this;
        }

        public SpeedDialOptionsBuilder setMarginEnd(int end) {
            this.margins[3] = end;
            return this;
        }

        public SpeedDialOptionsBuilder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public SpeedDialOptionsBuilder setExpanded(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        public SpeedDialOptionsBuilder setIconRes(int iconId) {
            this.iconRes = Integer.valueOf(iconId);
            return this;
        }

        public SpeedDialOptionsBuilder setLabelsEnabled(boolean enable) {
            this.labelsEnabled = Boolean.valueOf(enable);
            return this;
        }

        public SpeedDialOptionsBuilder setEnabled(boolean enable) {
            this.enabled = enable;
            return this;
        }

        public SpeedDialOptionsBuilder setDismissible(boolean enable) {
            this.dismissible = enable;
            return this;
        }

        public SpeedDialOptionsBuilder setCloseOnSelect(boolean closeOnSelect) {
            this.closeOnSelect = closeOnSelect;
            return this;
        }

        public SpeedDialOptionsBuilder setTooltipEnabled(boolean enable) {
            this.tooltipEnabled = enable;
            return this;
        }

        public SpeedDialOptionsBuilder setAnimated(boolean animate) {
            this.animated = animate;
            return this;
        }

        public SpeedDialOptionsBuilder setMenuResId(@MenuRes Integer menuResId) {
            this.menuResId = menuResId;
            return this;
        }

        public SpeedDialOptionsBuilder setTitleRes(@StringRes int titleRes) {
            this.titleRes = Integer.valueOf(titleRes);
            return this;
        }

        /**
         * @return the radius, -1 if not set
         */
        public int getRadius() {
            return this.radius;
        }

        /**
         * @return the end margin, -1 if not set
         */
        public int getMarginEnd() {
            return this.margins[3];
        }

        /**
         * @return the top margin, -1 if not set
         */
        public int getMarginTop() {
            return this.margins[1];
        }

        /**
         * @return the end inset, -1 if not set
         */
        public int getInsetEnd() {
            return this.insets[3];
        }

        /**
         * @return the start inset, -1 if not set
         */
        public int getInsetStart() {
            return this.insets[0];
        }

        /**
         * @return the top inset, -1 if not set
         */
        public int getInsetTop() {
            return this.insets[1];
        }

        /**
         * Returns whether labels should be displayed.
         *
         * @return Whether labels should be displayed, false if not set.
         */
        public boolean isLabelsEnabled() {
            return this.labelsEnabled != null && this.labelsEnabled.booleanValue();
        }

        /**
         * Returns the part of the top inset that lies below the activity's visible top offset.
         *
         * @return Remaining top space, 0 if no top inset is set or the offset exceeds it.
         */
        public int getRemainingSpace(@NonNull final Activity activity) {
            // Stays 0 when no top inset is set.
            int remainingSpace = 0;
            int insetTop = insets[1];
            if (insetTop != -1) {
                int visibleTopOffset = DimensionUtils.getVisibleTopOffset(activity);
                // An unknown offset counts as none, so the whole inset remains.
                visibleTopOffset = visibleTopOffset != -1 ? visibleTopOffset : 0;
                // Clamped at 0: an inset of 40 with an offset of 24 leaves 16, an offset of 60
                // leaves 0.
                remainingSpace = visibleTopOffset > insetTop ? 0 : insetTop - visibleTopOffset;
            }
            return remainingSpace;
        }

        /**
         * Builds the options from the current builder values.
         *
         * @return Returns a new SpeedDialOptions-configuration.
         */
        public SpeedDialOptions build() {
            // The arrays are handed over, not copied, so later setter calls on this builder also
            // change the built options.
            return new SpeedDialOptions(this);
        }

        SpeedDialOptionsBuilder() {
        }

        SpeedDialOptionsBuilder(SpeedDialOptions options) {
            expanded      = options.expanded;
            // Arrays are shared with the source options; setting an inset or margin here changes
            // those options too.
            insets        = options.insets;
            margins       = options.margins;
            iconRes       = options.iconRes;
            labelsEnabled = options.labelsEnabled;
            animated      = options.animated;
            closeOnSelect = options.closeOnSelect;
            enabled       = options.enabled;
            dismissible   = options.dismissible;
            radius        = options.radius;
            menuResId     = options.menuResId;
            titleRes      = options.titleRes;
            bottomButtonsVisible = options.bottomButtonsVisible;
            mapScaleViewEnabled  = options.mapScaleViewEnabled;
            legendEnabled        = options.legendEnabled;
        }
    }

    /**
     * Returns a builder initialised with these options. Insets and margins arrays are shared.
     *
     * @return The builder.
     */
    public SpeedDialOptionsBuilder toBuilder() {
        return new SpeedDialOptionsBuilder(this);
    }

    /**
     * Returns the default options: the top margin is the activity's visible top offset,
     * the map options menu is used and the menu stays open on selection.
     *
     * @param activity  Current activity, may be null.
     * @return  Default options.
     */
    public static SpeedDialOptions defaultFor(@Nullable final Activity activity) {
        SpeedDialOptionsBuilder builder = SpeedDialOptions.Builder();
        int visibleTopOffset  = DimensionUtils.getVisibleTopOffset(activity);
        // Falls back to 0 when the offset is unknown, so the margin is never the -1 sentinel.
        int marginTop = (visibleTopOffset != -1) ? visibleTopOffset : 0;

        builder.setMarginTop(marginTop)
               .setMenuResId(R.menu.map_additional_options_speed_dial_menu)
               .setCloseOnSelect(false)
               .setEnabled(activity != null && activity.getResources().getBoolean(R.bool.dms__enabled))
               ;
        return builder.build();
    }

    private SpeedDialOptions(SpeedDialOptionsBuilder builder) {
        expanded      = builder.expanded;
        // Kept by reference, so the builder and the options stay linked.
        insets        = builder.insets;
        margins       = builder.margins;
        iconRes       = builder.iconRes;
        labelsEnabled = builder.labelsEnabled;
        animated      = builder.animated;
        closeOnSelect = builder.closeOnSelect;
        enabled       = builder.enabled;
        this.radius              = builder.radius;
        this.dismissible         = builder.dismissible;
        this.titleRes            = builder.titleRes;
        this.menuResId           = builder.menuResId;
        this.bottomButtonsVisible = builder.bottomButtonsVisible;
        this.mapScaleViewEnabled = builder.mapScaleViewEnabled;
        this.legendEnabled       = builder.legendEnabled;
        this.legendPaddingTop    = builder.insets[1] != -1 ? Integer.valueOf(builder.insets[1]) : null;
    }
}
