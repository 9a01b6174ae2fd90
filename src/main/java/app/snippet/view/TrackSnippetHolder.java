/*
 * Binds a track snippet into the card: the category and region line, four metric views (duration,
 * length, ascent, descent) with spoken descriptions, a TRACK label, and a start or creation date.
 * Each bind first makes the metric and date views visible again, then fills them, falling back to
 * a hyphen with an "unknown" description when a metric is missing. refreshLayout later hides any
 * of those views that fall outside the card, and also hides the rating when the label overflows.
 * The variant chosen at construction only changes the metric icons.
 */
package app.snippet.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.duration.ResourceTextBuilder;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import java.util.Locale;

import app.extensions.LocationExtensionsKt2;
import app.extensions.ViewExtensionsKt;

/**
 * ViewHolder for {@link TrackSnippet} items.
 */
public class TrackSnippetHolder extends BaseSnippetCard {

    public final TextView regionText;
    public final TextView categoryText;
    public final TextView separatorText;

    public final TextView durationText;
    public final TextView lengthText;
    public final TextView ascentText;
    public final TextView descentText;
    public final PropertyView additionalLabel;
    public final TextView dateText;

    public final TextView recordedText;
    /**
     * The variant is set once in the constructor. When it equals 14, handle replaces the four
     * metric icons with gray-tinted ones.
     */
    public int variant;

    public TrackSnippetHolder(ConstraintLayout layout, int variant) {
        super(layout);

        this.variant = variant;
        // These three views are looked up from the root view rather than from this card layout, so
        // they can resolve to views outside the card's own subtree.
        regionText = layout.getRootView().findViewById(R.id.text_region);
        categoryText = layout.getRootView().findViewById(R.id.text_category);
        separatorText = layout.getRootView().findViewById(R.id.text_separator);

        durationText = layout.findViewById(R.id.text_duration);
        lengthText = layout.findViewById(R.id.text_length);
        ascentText = layout.findViewById(R.id.text_ascent);
        descentText = layout.findViewById(R.id.text_descent);
        additionalLabel = layout.findViewById(R.id.text_additional_label);
        dateText = layout.findViewById(R.id.text_date);

        recordedText = layout.findViewById(R.id.text_recorded_on_timestamp);

    }

    @Override
    public void handle(final TrackSnippet trackSnippet) {
        super.handle(trackSnippet);
        setCategoryText(categoryText, separatorText, regionText, trackSnippet);

        // These views are shown again on every bind because refreshLayout can hide them through
        // hideIfOutsideParent when they overflowed for an earlier item.
        if (dateText != null)
            dateText.setVisibility(View.VISIBLE);
        if (ascentText != null)
            ascentText.setVisibility(View.VISIBLE);
        if (descentText != null)
            descentText.setVisibility(View.VISIBLE);
        if (durationText != null)
            durationText.setVisibility(View.VISIBLE);
        if (lengthText != null)
            lengthText.setVisibility(View.VISIBLE);
        // Metrics are bound only when all four views exist; if any one is missing, none of them
        // gets text or a description.
        if (durationText != null && ascentText != null && descentText != null && lengthText != null) {
            if(variant == 14) {
                Drawable drawable;
                drawable  = ContextCompat.getDrawable(context,R.drawable.ic_caret_up);
                // SRC_IN keeps each icon's shape but paints it in the gray color; the same tint is
                // applied to all four icons.
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                ascentText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                drawable  = ContextCompat.getDrawable(context,R.drawable.ic_caret_down);
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                descentText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                drawable  = ContextCompat.getDrawable(context,R.drawable.ic_clock_16dp);
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                durationText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                drawable  = ContextCompat.getDrawable(context,R.drawable.ic_arrow_left_right_16dp);
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                lengthText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);}

            Metrics metrics = trackSnippet.getMetrics();

            if (metrics != null) {
                Duration duration = metrics.getDuration();
                if (duration != null) {
                    // Moving time wins over minimal time: moving 95 and minimal 80 displays 95
                    // minutes. Minimal time is used only when moving time is null.
                    double value = duration.getMoving() != null ? duration.getMoving() : duration.getMinimal();
                    durationText.setText(durationFormatter.measureMinutes(value).format());
                    // The spoken description uses the word form of the same minute value, prefixed
                    // with the localized duration label.
                    durationText.setContentDescription(context.getString(R.string.duration) + " "
                            + durationFormatter.measureMinutes(value).formatWords(false));
                } else {
                    // Like the other fallbacks, this branch marks the duration as unknown for
                    // accessibility.
                    durationText.setText(R.string.no_value_hyphen);
                    durationText.setContentDescription(context.getString(R.string.duration) + " "
                            + context.getString(R.string.unknown));
                }

                int length = metrics.getLength();
                // The description below reuses the displayed text, so screen readers hear exactly
                // the formatted distance.
                lengthText.setText(distanceFormatter.formatWholeDistance(length));

                lengthText.setContentDescription(context.getString(R.string.tacho_total_distance) + " "
                        + lengthText.getText());

                Elevation elevation = metrics.getElevation();
                // Ascent and descent are set or cleared together because both come from the same
                // elevation object, so one can't be shown without the other.
                if (elevation != null) {
                    ascentText.setText(altitudeFormatter.formatAscentDescent(elevation.getAscent()));
                    ascentText.setContentDescription(context.getString(R.string.ascent) + " "
                            + ascentText.getText());
                    descentText.setText(altitudeFormatter.formatAscentDescent(elevation.getDescent()));
                    descentText.setContentDescription(context.getString(R.string.descent) + " "
                            + descentText.getText());
                } else {
                    ascentText.setText(R.string.no_value_hyphen);
                    ascentText.setContentDescription(context.getString(R.string.ascent) + " "
                            + context.getString(R.string.unknown));
                    descentText.setText(R.string.no_value_hyphen);
                    descentText.setContentDescription(context.getString(R.string.descent) + " "
                            + context.getString(R.string.unknown));
                }
            } else {
                // With no metrics at all, every metric view shows a hyphen and is described as
                // unknown.
                durationText.setText(R.string.no_value_hyphen);
                durationText.setContentDescription(context.getString(R.string.duration) + " "
                        + context.getString(R.string.unknown));
                lengthText.setText(R.string.no_value_hyphen);
                lengthText.setContentDescription(context.getString(R.string.tacho_total_distance) + " "
                        + context.getString(R.string.unknown));
                ascentText.setText(R.string.no_value_hyphen);
                ascentText.setContentDescription(context.getString(R.string.ascent) + " "
                        + context.getString(R.string.unknown));
                descentText.setText(R.string.no_value_hyphen);
                descentText.setContentDescription(context.getString(R.string.descent) + " "
                        + context.getString(R.string.unknown));
            }
        }
        // When a separate label view exists, the track text goes there, uppercased in the default
        // locale. Without one, it becomes the card title, uppercased with the English locale, in
        // the same gray and white.
        if (additionalLabel != null) {
            additionalLabel.setVisibility(View.VISIBLE);
            additionalLabel.showText(context.getString(R.string.track).toUpperCase(), ContextCompat.getColor(context, R.color.oa_gray_57), ContextCompat.getColor(context, R.color.oa_white), true);
        } else {
            int textColor = ContextCompat.getColor(context, R.color.oa_gray_57);
            int strokeColor = ContextCompat.getColor(context, R.color.oa_white);
            setTitleText(context, context.getString(R.string.track).toUpperCase(Locale.ENGLISH), textColor,
                    strokeColor);
        }

        String dateString = null;
        String timezoneExpected = null;

        // The date source is chosen in order: the start time with its own timezone first,
        // otherwise the creation timestamp from meta, which carries no timezone.
        if (trackSnippet.getTimes() != null && trackSnippet.getTimes().getStartTime() != null) {
            dateString = trackSnippet.getTimes().getStartTime();
            timezoneExpected = trackSnippet.getTimes().getTimezone();
        } else if (trackSnippet.getMeta() != null && trackSnippet.getMeta().getTimestamp() != null) {
            dateString = trackSnippet.getMeta().getTimestamp().getCreatedAt();
        }

        // When no timezone came with the date, one is derived from the snippet's point, and the
        // date is formatted in that zone.
        if (timezoneExpected == null) {
            timezoneExpected = LocationExtensionsKt2.apiLocationToTimeZoneString(trackSnippet.getPoint());
        }

        if (dateString != null) {
            // The parsed date is formatted with the chosen zone, and the same formatted string
            // feeds whichever date view is present.
            String formattedDate = dateFormatter.parseDate(dateString)
                    .formatWithZone(131093, timezoneExpected);
            // dateText takes precedence. recordedText is used only when this layout has no
            // dateText, and it wraps the date in the recorded-on template.
            if (dateText != null) {
                dateText.setVisibility(View.VISIBLE);
                dateText.setText(formattedDate);
            } else if (recordedText != null) {
                recordedText.setVisibility(View.VISIBLE);
                recordedText.setText(
                        ResourceTextBuilder
                                .createWithResource(context, R.string.feedfollow_feed_recorded_date)
                                .withValue(formattedDate)
                                .getText());
            }
        } else {
            // With no date, both date views are hidden so that no stale date from a previous item
            // remains.
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
            if (recordedText != null) {
                recordedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        // Each view is checked and hidden on its own, so a card can lose only the date or only one
        // metric.
        if (dateText != null) {
            ViewExtensionsKt.hideIfOutsideParent(dateText, layout);
        }
        if (ascentText != null) {
            ViewExtensionsKt.hideIfOutsideParent(ascentText, layout);
        }
        if (descentText != null) {
            ViewExtensionsKt.hideIfOutsideParent(descentText, layout);
        }
        if (durationText != null) {
            ViewExtensionsKt.hideIfOutsideParent(durationText, layout);
        }
        if (lengthText != null) {
            ViewExtensionsKt.hideIfOutsideParent(lengthText, layout);
        }
        if(additionalLabel != null) {
            // When the label overflows, the rating view is hidden as well, but only if this card
            // has one.
            boolean hiddenLabel = ViewExtensionsKt.hideIfOutsideParent(additionalLabel, layout);
            if (hiddenLabel && ratingView != null)
                ratingView.setVisibility(View.GONE);
        }
    }
}
