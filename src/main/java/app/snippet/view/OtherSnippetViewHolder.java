/*
 * Binds a snippet card of the OTHER type in one of three ways, chosen from the snippet's data
 * type. An offline map gets a size column, an area column and a download button. A BUDDY_BEACON
 * gets speed, battery, coordinates, altitude, distance to the device and a last-seen label. Every
 * other type gets only the teaser text. handle() is the entry point and stores the snippet in
 * otherSnippet, which onOfflineChanged later matches against download updates; onUpdate must have
 * supplied actionListener before a download click arrives. refreshLayout shrinks the teaser step
 * by step, posting itself again, until it fits the card.
 */
package app.snippet.view;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.colors.AgeColorProvider;
import androidx.core.content.ContextCompat;
import app.duration.CoordinateSystem;
import app.gallery2.BasketAction;
import app.gallery2.SnippetActionListener;
import app.geo.MapBounds;
import app.location.LocationUtils;
import app.map2.LocationFix;
import app.map2.MapConfig;
import app.shell.AppLogger;
import app.live.UserMapConfigViewModel;
import app.units.format.AreaFormatter;
import app.units.format.DataSizeFormatter;
import app.units.format.FormatterFactory;
import geo2.GeoUtils;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.offline.DownloadState;

import app.extensions.LiveDataExtensionsKt;
import app.extensions.LocationExtensionsKt2;
import app.extensions.OoiExtensionsKt;
import app.extensions.ViewExtensionsKt;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * View holder implementation for a {@link OtherSnippet}.
 */
public class OtherSnippetViewHolder extends BaseSnippetCard {
    /**
     * Context of the inflated card, used for resources, drawables, formatters and the application
     * context that the map config lookup needs.
     */
    public final Context context2;
    public final TextView subTextFirst;
    public final ImageView proBadge;
    public final TextView subTextSeparator;
    public final TextView subTextSecond;
    public final TextView contentText;
    public final PropertyView stateLabel;
    public final LinearLayout firstMetricsColumn;
    public final LinearLayout secondMetricsColumn;
    public final TextView firstMetricsTop;
    public final TextView firstMetricsBottom;
    public final TextView secondMetricsTop;
    public final TextView secondMetricsBottom;
    public final TextView offlineMapDate;
    public final ImageView offlineMapDownloadStatus;
    public final ProgressBar offlineMapProgress;
    /**
     * Created once per holder and used by bindPelvaNix for speed, percent, coordinate, altitude,
     * distance and duration text.
     */
    public final FormatterFactory unitFormatters;
    /**
     * Captured in the constructor because bindOfflineMapDetails overrides both top texts with a
     * gray colour. showPelvaNixMetrics puts these colours back, so a beacon card bound into a
     * holder that last showed an offline map does not keep gray text.
     */
    private final ColorStateList firstMetricsTopColors;
    private final ColorStateList secondMetricsTopColors;

    /**
     * Assigned only by onUpdate and null until then; onDownloadClick calls it without a check.
     */
    public SnippetActionListener actionListener;
    /**
     * Set only when handle receives an OTHER snippet that is an OtherSnippet; it keeps its earlier
     * value when a later snippet does not match.
     */
    public OtherSnippet otherSnippet;

    public OtherSnippetViewHolder(@NonNull ConstraintLayout layout) {
        super(layout);

        // The context is read before anything else because FormatterFactory.create needs it.
        context2 = layout.getContext();
        unitFormatters = FormatterFactory.create(context2);

        // Any id not found in this layout yields null, which is why handle and refreshLayout
        // null-check contentText and the sub text views.
        subTextFirst = layout.findViewById(R.id.other_snippet_sub_text_first);
        proBadge = layout.findViewById(R.id.snippet_pro_badge);
        subTextSeparator = layout.findViewById(R.id.other_snippet_sub_text_separator);
        subTextSecond = layout.findViewById(R.id.other_snippet_sub_text_second);
        contentText = layout.findViewById(R.id.other_snippet_content_text);
        // ## PelvaNix Snippet ##
        stateLabel = layout.findViewById(R.id.other_snippet_state_label);
        firstMetricsColumn = layout.findViewById(R.id.other_snippet_content_first_metrics_column);
        secondMetricsColumn = layout.findViewById(R.id.other_snippet_content_second_metrics_column);

        firstMetricsTop = layout.findViewById(R.id.other_snippet_content_first_metrics_column_top);
        firstMetricsBottom = layout.findViewById(R.id.other_snippet_content_first_metrics_column_bottom);
        secondMetricsTop = layout.findViewById(R.id.other_snippet_content_second_metrics_column_top);
        secondMetricsBottom = layout.findViewById(R.id.other_snippet_content_second_metrics_column_bottom);
        // Reading the colours here dereferences both top metric views, so the layout has to
        // contain them.
        firstMetricsTopColors = firstMetricsTop.getTextColors();
        secondMetricsTopColors = secondMetricsTop.getTextColors();

        offlineMapDate = layout.findViewById(R.id.offline_map_date);
        offlineMapDownloadStatus = layout.findViewById(R.id.offline_map_download_status);
        offlineMapProgress = layout.findViewById(R.id.offline_map_progressbar);
    }

    @Override
    public void handle(@NonNull OoiSnippet ooiSnippet) {
        // The base binding and the category and region sub text run first; the branches below then
        // override the visibility and text of those views.
        super.handle(ooiSnippet);

        // Set the category text
        setCategoryText(subTextFirst, subTextSeparator, subTextSecond, ooiSnippet);

        if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet) {
            otherSnippet = (OtherSnippet) ooiSnippet;

            if (contentText != null) {
                // Reset to five lines on every bind, because refreshLayout may have lowered the
                // limit for the snippet shown before.
                contentText.setMaxLines(5);
            }
            // Offline map snippets skip the teaser here because their teaser text goes into
            // offlineMapDate instead.
            if (!OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.OFFLINE_MAP)) {
                setTextOrHide(contentText, otherSnippet.getTeaserText());
            }
        }
        if (subTextFirst != null && subTextSeparator != null && subTextSecond != null) {
            // When both the category title and the primary region title are null or empty, all
            // three sub text views are hidden, overriding setCategoryText.
            if ((ooiSnippet.getCategory() == null || ooiSnippet.getCategory().getTitle() == null || ooiSnippet.getCategory().getTitle().isEmpty()) &&
                    (ooiSnippet.getPrimaryRegion() == null || ooiSnippet.getPrimaryRegion().getTitle() == null || ooiSnippet.getPrimaryRegion().getTitle().isEmpty())) {
                subTextFirst.setVisibility(View.GONE);
                subTextSeparator.setVisibility(View.GONE);
                subTextSecond.setVisibility(View.GONE);
            }
        }

        if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.OFFLINE_MAP)) {
            if (otherSnippet != null) {
                // The cast assumes that OFFLINE_MAP snippets always carry OfflineMapSnippetData.
                OfflineMapSnippetData offlineMapSnippetData = (OfflineMapSnippetData) otherSnippet.getData();
                if (offlineMapSnippetData != null) {
                    // Hide the teaser, the state label and the pro badge.
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                    stateLabel.setVisibility(View.GONE);
                    proBadge.setVisibility(View.GONE);

                    // The user map config instance is handed to observeForeverOnce, and the
                    // LocationFix passed to the callback goes to bindOfflineMapTeaser, which may
                    // replace the first sub text with a map title.
                    LiveDataExtensionsKt.observeForeverOnce(UserMapConfigViewModel.Companion.getInstance((Application) context2.getApplicationContext()),
                            locationFix -> bindOfflineMapTeaser(offlineMapSnippetData, locationFix));

                    offlineMapDate.setText(otherSnippet.getTeaserText());
                    offlineMapDate.setVisibility(View.VISIBLE);
                    // Size, area and the download button appear only when an OfflineMap is
                    // attached.
                    if (offlineMapSnippetData.getOfflineMap() != null) {
                        bindOfflineMapDetails(offlineMapSnippetData.getOfflineMap(), otherSnippet.getBbox());
                        offlineMapDownloadStatus.setVisibility(View.VISIBLE);
                        // A null local id means the map is not stored on the device, so the button
                        // offers a download. Otherwise it shows the complete icon, and its click
                        // listener is cleared so a recycled holder does not keep an earlier
                        // snippet's handler.
                        if (offlineMapSnippetData.getLocalOfflineMapId() == null) {
                            offlineMapProgress.setVisibility(View.INVISIBLE);
                            offlineMapDownloadStatus.setImageResource(R.drawable.ic_download_24dp);
                            offlineMapDownloadStatus.setOnClickListener(v -> onDownloadClick(ooiSnippet, v));
                        } else {
                            offlineMapDownloadStatus.setImageResource(R.drawable.ic_download_complete);
                            offlineMapProgress.setVisibility(View.INVISIBLE);
                            offlineMapDownloadStatus.setOnClickListener(null);
                        }
                    }
                }
            }
        } else if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
            if (offlineMapDownloadStatus != null) {
                offlineMapDownloadStatus.setVisibility(View.GONE);
            }
            if (offlineMapProgress != null) {
                offlineMapProgress.setVisibility(View.GONE);
            }
            if (offlineMapDate != null) {
                offlineMapDate.setVisibility(View.GONE);
            }

            AppLogger.debug("snippet visible");
            // The cast assumes that BUDDY_BEACON snippets carry PelvaNixSnippetData.
            PelvaNixSnippetData data = (PelvaNixSnippetData) ((OtherSnippet) ooiSnippet).getData();

            bindPelvaNix(data);

            // Called after bindPelvaNix, so visibility and top-text colours end up in the beacon
            // state whatever the binding set.
            showPelvaNixMetrics();
        } else {
            if (offlineMapDownloadStatus != null) {
                offlineMapDownloadStatus.setVisibility(View.GONE);
            }
            if (offlineMapProgress != null) {
                offlineMapProgress.setVisibility(View.GONE);
            }
            if (offlineMapDate != null) {
                offlineMapDate.setVisibility(View.GONE);
            }
            // Reached for every OTHER subtype except offline maps and beacons, and also for
            // snippets that are not OtherSnippet at all.
            showTeaserOnly();
        }
    }

    public final void bindOfflineMapTeaser(OfflineMapSnippetData data, LocationFix locationFix) {
        // Does nothing unless a LocationFix and a map config name are present. The config is
        // looked up first by name and style, and then by name alone with a null style. Its title
        // is shown, or the raw config name when neither lookup finds a config.
        if (locationFix != null && data.getOfflineMap() != null && data.getOfflineMap().getMapConfig() != null) {
            MapConfig mapConfig = locationFix.findMapConfig(context2, data.getOfflineMap().getMapConfig().getName(), data.getOfflineMap().getMapConfig().getStyle());
            if (mapConfig == null) {
                mapConfig = locationFix.findMapConfig(context2, data.getOfflineMap().getMapConfig().getName(),
                        null);
            }

            if (subTextFirst != null) {
                subTextFirst.setText(mapConfig != null ? mapConfig.getTitle() : data.getOfflineMap().getMapConfig().getName());
                subTextFirst.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handle a click on the download button in an offline map snippet.
     *
     * @param snippet The clicked/tapped snippet.
     * @param view    The clicked/tapped view.
     */
    public final void onDownloadClick(@NonNull OoiSnippet snippet, @NonNull View view) {
        // Reports DOWNLOAD_MAP to the listener and at once swaps the button for the progress bar;
        // onOfflineChanged swaps them back when progress reaches 100.
        actionListener.onSnippetAction(snippet, BasketAction.DOWNLOAD_MAP);

        offlineMapProgress.setVisibility(View.VISIBLE);
        offlineMapDownloadStatus.setVisibility(View.INVISIBLE);
    }

    public final void showTeaserOnly() {
        // Visibility is set explicitly in both directions because holders are reused across
        // snippet kinds.
        contentText.setVisibility(View.VISIBLE);

        // Hide the buddy beacon components.
        stateLabel.setVisibility(View.GONE);
        firstMetricsColumn.setVisibility(View.GONE);
        secondMetricsColumn.setVisibility(View.GONE);

        proBadge.setVisibility(View.GONE);
    }

    public final void showPelvaNixMetrics() {
        // Hide the teaser
        contentText.setVisibility(View.GONE);

        // The bottom rows and top colours are reset here because bindOfflineMapDetails hides the
        // bottom rows and grays the top texts.
        stateLabel.setVisibility(View.VISIBLE);
        firstMetricsColumn.setVisibility(View.VISIBLE);
        secondMetricsColumn.setVisibility(View.VISIBLE);
        firstMetricsBottom.setVisibility(View.VISIBLE);
        secondMetricsBottom.setVisibility(View.VISIBLE);
        firstMetricsTop.setTextColor(firstMetricsTopColors);
        secondMetricsTop.setTextColor(secondMetricsTopColors);
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // Cards whose layout has no teaser view have nothing to fit.
        if (contentText == null) {
            return;
        }

        // getLayout is null before the first layout pass; the code then assumes all maxLines lines
        // are used.
        Layout contentTextLayout = contentText.getLayout();

        int maxLines = contentText.getMaxLines();
        int linesToShow = maxLines;
        if (contentTextLayout != null) {
            linesToShow = Math.min(contentTextLayout.getLineCount(), maxLines);
        }
        // Height the text needs. Example: 5 laid-out lines at line height 40 with maxLines 5 need
        // 200 px; if the view is 160 px tall, it overflows.
        int actualHeightOfText = linesToShow * contentText.getLineHeight();

        int visualHeightOfText = contentText.getHeight();

        // The outside-parent check is the left operand, so it is evaluated on every pass. Extra
        // line spacing is removed first, without another pass. Otherwise one line is dropped and
        // another pass is posted: in the example, maxLines goes to 4, and 4 × 40 = 160 no longer
        // exceeds 160, so the loop stops. With maxLines already 0 the teaser is removed.
        if (ViewExtensionsKt.hideIfOutsideParent(contentText, layout) || actualHeightOfText > visualHeightOfText) {
            if (contentText.getLineSpacingMultiplier() > 1.0f) {
                contentText.setLineSpacing(0.0f, 1.0f);
                setVisibilityIfChanged(contentText, View.VISIBLE);

            } else if (maxLines > 0) {
                contentText.setMaxLines(maxLines - 1);
                setVisibilityIfChanged(contentText, View.VISIBLE);

                contentText.post(this::refreshLayout);

            } else {
                setVisibilityIfChanged(contentText, View.GONE);
            }
        }
    }

    @Override
    public void onUpdate(@NonNull SnippetActionListener actionListener) {
        super.onUpdate(actionListener);

        // Kept so that onDownloadClick can report the download action.
        this.actionListener = actionListener;
    }

    @Override
    public void onOfflineChanged(@Nullable DownloadState foundEntry) {
        super.onOfflineChanged(foundEntry);

        // Updates with no entry, or arriving before any OTHER snippet has been bound, are ignored.
        if (otherSnippet != null && foundEntry != null) {

            // Matches by id, so an update for another snippet leaves this card unchanged.
            if (Objects.equals(otherSnippet.getId(), foundEntry.getOoiId())) {
                // Any progress other than exactly 100, for example 40, shows the progress bar. At
                // 100 the status icon comes back, with whatever image it had.
                if (foundEntry.getProgress() != 100) {
                    offlineMapProgress.setVisibility(View.VISIBLE);
                    offlineMapDownloadStatus.setVisibility(View.INVISIBLE);

                } else {
                    offlineMapProgress.setVisibility(View.INVISIBLE);
                    offlineMapDownloadStatus.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    /**
     * Binds the data of an other snippet with the buddy beacon data onto the view holder.
     *
     * @param data other snippet originating from buddy beacon.
     */
    public final void bindPelvaNix(final PelvaNixSnippetData data) {
        // With null data or no message, all four metrics show "-", and the icons, sub text, state
        // label and pro badge are left as they were.
        final PelvaNixMessage buddyMessage = data != null ? data.getPelvaNix().getMessage() : null;

        if (buddyMessage == null) {
            firstMetricsTop.setText("-");
            firstMetricsBottom.setText("-");
            secondMetricsTop.setText("-");
            secondMetricsBottom.setText("-");
        } else {
            firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context2, R.drawable.ic_speedometer_16dp), null, null, null);

            Double speed = buddyMessage.getSpeed();
            // A null, zero or negative speed shows "-".
            if (speed != null && speed > 0) {
                firstMetricsTop.setText(unitFormatters.createSpeedFormatter().setSpeedMetersPerSecond(buddyMessage.getSpeed().doubleValue()).format());
            } else {
                firstMetricsTop.setText("-");
            }

            Integer batteryPercent = buddyMessage.getBatteryPercent();
            // Battery icon thresholds: above 75 is full, 26 to 75 is half, and 1 to 25 is empty.
            // For example, 80 gives full, 50 gives half and 25 gives empty. Null or 0 shows "-"
            // with the empty icon.
            if (batteryPercent != null && batteryPercent > 0) {
                firstMetricsBottom.setText(unitFormatters.createPercentFormatter().setPercentage(batteryPercent.intValue()).format());
                Drawable batteryDrawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_empty_16dp);
                if (batteryPercent > 75) {
                    batteryDrawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_full_16dp);
                } else if (batteryPercent > 25) {
                    batteryDrawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_half_full_16dp);
                }
                firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(batteryDrawable, null, null, null);
            } else {
                firstMetricsBottom.setText("-");
                firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context2, R.drawable.ic_battery_empty_16dp), null, null, null);
            }

            // A valid point replaces the first sub text with the coordinate header followed by
            // decimal coordinates, overriding the category text set in handle.
            if (buddyMessage.getPoint() != null && buddyMessage.getPoint().isValid()) {
                String coordinatesHeader = context2.getResources().getString(R.string.coordinates_dd);
                String coordinates = unitFormatters.createCoordinateFormatter().setCoordinateFormat(CoordinateSystem.DECIMAL)
                        .setCoordinates(buddyMessage.getPoint().getLatitude(), buddyMessage.getPoint().getLongitude()).formatDefault();
                subTextFirst.setText(coordinatesHeader + " " + coordinates);
                subTextFirst.setVisibility(View.VISIBLE);

                secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context2, R.drawable.ic_snippet_stats_altitude_16dp), null, null, null);

                if (buddyMessage.getPoint().hasAltitude()) {
                    secondMetricsTop.setText(unitFormatters.createAltitudeFormatter().formatMeters(buddyMessage.getPoint().getAltitude()));
                } else {
                    secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(context2, R.drawable.ic_snippet_stats_altitude_16dp), null, null, null);
                    secondMetricsTop.setText("-");
                }

                secondMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context2, R.drawable.ic_arrow_left_right_16dp), null, null, null);
                // Distance is measured from the device's last known location; when there is none,
                // "-" is shown.
                Location lastKnownLocation = LocationUtils.getLastKnownLocation(context2);
                if (lastKnownLocation != null) {
                    float distance = buddyMessage.getPoint().distanceTo(LocationExtensionsKt2.toApiLocation(lastKnownLocation));
                    secondMetricsBottom.setText(unitFormatters.createDistanceFormatter().formatDistance(distance));
                } else {
                    secondMetricsBottom.setText("-");
                }
            } else {
                subTextFirst.setText("-");
                secondMetricsTop.setText("-");
                secondMetricsBottom.setText("-");
            }

            // A paused beacon always gets the fixed gray paused label, whatever its age.
            if (!new PelvaNixLifecycle(context2).isPaused(data.getPelvaNix().getId())) {
                // Minutes are truncated. A message with no seconds value keeps the
                // no-location-sent text.
                Long lastSeenTime = buddyMessage.getSecondsAgo() != null ? TimeUnit.SECONDS.toMinutes(buddyMessage.getSecondsAgo()) : null;
                String lastSeenText = context2.getString(R.string.pelvanix_watch_no_location_sent);
                if (lastSeenTime != null) {
                    if (lastSeenTime > 0) {
                        // From one day on, 12 hours are added before converting, which rounds to
                        // the nearest day. Example: 129600 s plus 43200 gives 172800 s, which is 2
                        // days, while 100000 s plus 43200 gives 143200 s, which is still 1 day.
                        // Under a day, the whole minutes are written in words.
                        if (TimeUnit.SECONDS.toDays(buddyMessage.getSecondsAgo()) > 0) {
                            long rounded = buddyMessage.getSecondsAgo() + TimeUnit.HOURS.toSeconds(12);
                            long days = TimeUnit.SECONDS.toDays(rounded);
                            lastSeenText = unitFormatters.createDurationFormatter().measureDays(days).formatWords(false);
                        } else {
                            lastSeenText = unitFormatters.createDurationFormatter().measureMinutes(lastSeenTime).formatWords(false);
                        }
                    } else {
                        // Reached when fewer than 60 seconds have passed, so zero minutes are
                        // formatted as an approximate short text.
                        lastSeenText = unitFormatters.createDurationFormatter().measureMinutes(lastSeenTime).formatShortApprox();
                    }
                }

                // Stays -1 unless both the age and the expected next report time are present;
                // AgeColorProvider maps this value to the label's background colour.
                int secondsAgo = -1;
                if (buddyMessage.getSecondsAgo() != null && buddyMessage.getExpectNextDateTime() != null) {
                    secondsAgo = buddyMessage.getSecondsAgo();
                }

                stateLabel.showPlainText(
                        lastSeenText,
                        ContextCompat.getColor(context2, AgeColorProvider.Companion.fromSecondsAgo(secondsAgo).getColorRes()),
                        ContextCompat.getColor(context2, R.color.oa_white)
                );
            } else {
                stateLabel.showPlainText(
                        context2.getString(R.string.pelvanix_watch_paused),
                        ContextCompat.getColor(context2, R.color.oa_gray_27),
                        ContextCompat.getColor(context2, R.color.oa_white)
                );
            }

            // Without a buddy, the badge keeps its visibility. PRO_PLUS sets the pro-plus image,
            // and PRO only makes the badge visible without changing its image.
            if (buddyMessage.getBuddy() != null) {
                if (buddyMessage.getBuddy().hasLabel(Label.PRO_PLUS)) {
                    proBadge.setVisibility(View.VISIBLE);
                    proBadge.setImageDrawable(ContextCompat.getDrawable(context2, R.drawable.ic_proplus));
                } else if (buddyMessage.getBuddy().hasLabel(Label.PRO)) {
                    proBadge.setVisibility(View.VISIBLE);
                } else {
                    proBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void bindOfflineMapDetails(OfflineMap offlineMap, BoundingBox bbox) {

        FormatterFactory formatters = FormatterFactory.create(context2);
        DataSizeFormatter dataSizeFormatter = formatters.createDataSizeFormatter();

        firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context2, R.drawable.ic_folder_gray_16dp), null, null, null);
        firstMetricsColumn.setVisibility(View.VISIBLE);

        // The first column shows the downloaded bytes in gray and hides its bottom row.
        firstMetricsTop.setText(dataSizeFormatter.measureBytes(offlineMap.getDownloadedBytes()).getText());
        firstMetricsTop.setTextColor(ContextCompat.getColor(context2, R.color.oa_gray_57));
        firstMetricsBottom.setVisibility(View.GONE);

        // Without a bounding box, the second column is left as it was.
        if (bbox != null) {
            double area = GeoUtils.area(MapBounds.boundingBoxToRectangle(bbox));

            AreaFormatter areaFormatter = FormatterFactory.create(context2).createAreaFormatter();

            secondMetricsColumn.setVisibility(View.VISIBLE);
            secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context2, R.drawable.ic_map_selection_16dp), null, null, null);
            // The area is divided by 1,000,000 and passed as square kilometres, so 250,000,000
            // gives 250.
            secondMetricsTop.setText(areaFormatter.setAreaKilometers(area / 1000000).format());
            secondMetricsTop.setTextColor(ContextCompat.getColor(context2, R.color.oa_gray_57));
            secondMetricsBottom.setVisibility(View.GONE);
        }

    }
}
