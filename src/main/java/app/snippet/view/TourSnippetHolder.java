/*
 * Binds a tour snippet onto a card and keeps its label rows in check. After the base binding,
 * handle fills the header category line and the teaser, and adds a title badge for premium or top
 * tours. It writes duration, length, ascent and descent with spoken descriptions, falling back to
 * a hyphen and "unknown" when data is missing. It then builds the difficulty, additional and
 * open-state labels, counting the shown rows in rowsToDraw and noting in displayedLabel whether
 * any appeared. Those two values decide whether ratingView is hidden and whether the distance view
 * gets extra top padding. refreshLayout runs hideIfOutsideParent over the metric and label views
 * and hides ratingView when a label check returns true.
 */
package app.snippet.view;

import static androidx.core.content.ContextCompat.getColor;
import static androidx.core.content.ContextCompat.getDrawable;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import java.util.Locale;

import app.display.DimensionUtils;
import app.duration.ResourceTextBuilder;
import app.list.DifficultyLabelHelper;
import app.ui.fragments.ColorUtils;
import app.extensions.ViewExtensionsKt;

public class TourSnippetHolder extends BaseSnippetCard {

	public final TextView teaserView;
	public final TextView durationView;
	public final TextView lengthView;
	public final TextView ascentView;
	public final TextView descentView;
	public final TextView regionView;
	public final TextView categoryView;
	public final TextView separatorView;
	public final PropertyView additionalLabelView;
	public final PropertyView closedLabelView;

	public final PropertyView difficultyView;
	public final LinearLayout difficultyLabels;

	/**
	 * Only the value 14 is tested, in handle, where it switches the four metric icons to a gray
	 * tint. The field is public and mutable, so a change takes effect on the next handle call.
	 */
	public int layoutMode;

	public TourSnippetHolder(@NonNull ConstraintLayout layout, int layoutMode) {
		super(layout);

		this.layoutMode = layoutMode;

		// Header views are looked up in the root view
		regionView = layout.getRootView().findViewById(R.id.text_region);
		// getRootView walks up to the topmost parent, so these lookups can reach views outside the
		// card layout.
		categoryView = layout.getRootView().findViewById(R.id.text_category);
		separatorView = layout.getRootView().findViewById(R.id.text_separator);

		teaserView = layout.findViewById(R.id.text_teaser);

		durationView = layout.findViewById(R.id.text_duration);
		lengthView = layout.findViewById(R.id.text_length);
		ascentView = layout.findViewById(R.id.text_ascent);
		descentView = layout.findViewById(R.id.text_descent);

		// The difficulty view may be placed outside the card layout
		PropertyView difficulty = layout.findViewById(R.id.text_difficulty);
		// The lookup tries the card first and falls back to the root view. The result can still be
		// null, and handle checks for that before using it.
		difficultyView = difficulty == null
			? (PropertyView) layout.getRootView().findViewById(R.id.text_difficulty)
			: difficulty;

		additionalLabelView = layout.findViewById(R.id.text_additional_label);
		closedLabelView = layout.findViewById(R.id.text_closed_label);
		difficultyLabels = layout.findViewById(R.id.difficulty_label_views);
	}

	@Override
	public void handle(@NonNull TourSnippet snippet) {
		super.handle(snippet);

		// The header views passed here come from the root view, not from the card layout.
		setCategoryText(categoryView, separatorView, regionView, snippet);

		setTextOrHide(teaserView, snippet.getTeaserText());

		// PREMIUM takes precedence over TOP. When a tour carries both labels, only the premium
		// badge is set. When it carries neither, setTitleText is not called.
		if (snippet.hasLabel(Label.PREMIUM)) {
			setTitleText(context, context.getString(R.string.premium),
				getColor(context, R.color.oa_premium_gold),
				getColor(titleView.getContext(), R.color.oa_black));
		} else if (snippet.hasLabel(Label.TOP)) {

			int backgroundColor = getColor(context, R.color.oa_black);
			int textColor = getColor(context, R.color.oa_white);

			// Only the white text color is inverted in dark mode; the black background stays as it
			// is.
			if (ViewLayoutUtils.isDarkMode(context)) {
				textColor = ColorUtils.invert(textColor);
			}

			setTitleText(context, context.getString(R.string.label_top).toUpperCase(Locale.ENGLISH),
				backgroundColor, textColor);
		}


		// All four metric views must exist. If any one is missing, for example a layout without a
		// descent view, the whole block is skipped and none of the four are filled or made
		// visible.
		if ((durationView != null) && (ascentView != null) && (descentView != null) && (lengthView != null)) {
			if (layoutMode == 14) {
				// set different center icon colors
				Drawable icon = getDrawable(context, R.drawable.ic_caret_up);
				// Each icon gets its own SRC_IN filter in the same gray. The filter replaces the
				// icon's colors and keeps its shape.
				icon.setColorFilter(new PorterDuffColorFilter(getColor(context, R.color.oa_gray_93),
					PorterDuff.Mode.SRC_IN));

				ascentView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

				icon = getDrawable(context, R.drawable.ic_caret_down);
				icon.setColorFilter(new PorterDuffColorFilter(getColor(context, R.color.oa_gray_93),
					PorterDuff.Mode.SRC_IN));

				descentView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

				icon = getDrawable(context, R.drawable.ic_clock_16dp);
				icon.setColorFilter(new PorterDuffColorFilter(getColor(context, R.color.oa_gray_93),
					PorterDuff.Mode.SRC_IN));

				durationView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

				icon = getDrawable(context, R.drawable.ic_arrow_left_right_16dp);
				icon.setColorFilter(new PorterDuffColorFilter(getColor(context, R.color.oa_gray_93),
					PorterDuff.Mode.SRC_IN));

				lengthView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}

			final Metrics metrics = snippet.getMetrics();
			if (metrics != null) {
				final Duration duration = metrics.getDuration();
				if (duration != null) {
					// Only the minimal duration is shown. The spoken description formats the same
					// value as words and puts the localized duration label in front of it.
					durationView.setText(durationFormatter
						.measureMinutes(duration.getMinimal())
						.format());
					durationView.setContentDescription(
						context.getString(R.string.duration) + " " +
						durationFormatter.measureMinutes(duration.getMinimal()).formatWords(false));
				} else {
					// Without a duration, screen readers hear "unknown" instead of the hyphen.
					durationView.setText(R.string.no_value_hyphen);
					durationView.setContentDescription(
						context.getString(R.string.duration) + " " +
						context.getString(R.string.unknown));
				}

				// Length is a primitive int, so unlike duration and elevation it has no null
				// branch. The description reads the text set just before, so setText must come
				// first.
				final int length = metrics.getLength();
				lengthView.setText(distanceFormatter.formatWholeDistance(length));
				lengthView.setContentDescription(
					context.getString(R.string.tacho_total_distance) + " " +
					lengthView.getText()
				);

				final Elevation elevation = metrics.getElevation();
				if (elevation != null) {
					// Ascent and descent also build their descriptions from the text already set
					// on the view, so the order of these calls matters.
					ascentView.setText(altitudeFormatter.formatAscentDescent(elevation.getAscent()));
					ascentView.setContentDescription(
						context.getString(R.string.ascent) + " " +
						ascentView.getText());

					descentView.setText(altitudeFormatter.formatAscentDescent(elevation.getDescent()));
					descentView.setContentDescription(
						context.getString(R.string.descent) + " " +
						descentView.getText());
				} else {
					ascentView.setText(R.string.no_value_hyphen);
					ascentView.setContentDescription(
						context.getString(R.string.ascent) + " " +
						context.getString(R.string.unknown));
					descentView.setText(R.string.no_value_hyphen);
					descentView.setContentDescription(
						context.getString(R.string.descent) + " " +
						context.getString(R.string.unknown));
				}
			} else {
				// With no metrics at all, each of the four views gets a hyphen, and its
				// description pairs its label with "unknown".
				durationView.setText(R.string.no_value_hyphen);
				durationView.setContentDescription(
					context.getString(R.string.duration) + " " +
					context.getString(R.string.unknown));

				lengthView.setText(R.string.no_value_hyphen);
				lengthView.setContentDescription(
					context.getString(R.string.tacho_total_distance) + " " +
					context.getString(R.string.unknown));

				ascentView.setText(R.string.no_value_hyphen);
				ascentView.setContentDescription(
					context.getString(R.string.ascent) + " " +
					context.getString(R.string.unknown));

				descentView.setText(R.string.no_value_hyphen);
				descentView.setContentDescription(
					context.getString(R.string.descent) + " " +
					context.getString(R.string.unknown));
			}

			// Both the metrics branch and the no-metrics branch end up here, so all four views
			// become visible once all four exist.
			setVisibilityIfChanged(ascentView, View.VISIBLE);
			setVisibilityIfChanged(lengthView, View.VISIBLE);
			setVisibilityIfChanged(durationView, View.VISIBLE);
			setVisibilityIfChanged(descentView, View.VISIBLE);
		}

		// figure out the number of rows that needs to be displayed
		int rowsToDraw = 0;
		// rowsToDraw adds one for each label row shown below. displayedLabel records whether at
		// least one row was shown.
		boolean displayedLabel = false;

		if (difficultyView != null) {
			// The boolean from bindView alone decides whether difficultyView is shown and counted.
			if (DifficultyLabelHelper.fromSnippetRating(snippet).bindView(context, difficultyView, true)) {
				setVisibilityIfChanged(difficultyView, View.VISIBLE);
				rowsToDraw++;
				displayedLabel = true;
			} else {
				setVisibilityIfChanged(difficultyView, View.GONE);
			}
		}

		if (difficultyLabels != null) {
			// The container is emptied on every bind so that label views added for an earlier
			// snippet don't stay next to the new ones.
			difficultyLabels.removeAllViews();

			// The rating label is built again here, apart from the one bound to difficultyView. If
			// both views exist and the label is visible, it counts twice, giving rowsToDraw 2 from
			// these two alone.
			DifficultyLabelHelper difficultyLabelV2 = DifficultyLabelHelper.fromSnippetRating(snippet);
			if (difficultyLabelV2.isVisible()) {

				difficultyLabels.addView(difficultyLabelV2.createView(context, true));
				setVisibilityIfChanged(difficultyLabels, View.VISIBLE);
				rowsToDraw++;
				displayedLabel = true;
			}

			// Each visible entry adds a bordered view and one row, and null entries are skipped.
			// For example, two visible entries plus the rating label give three rows and three
			// child views.
			for (DifficultyLabelHelper oadifficultyLabelV2 : DifficultyLabelHelper.fromTourSnippet(snippet)) {
				if (oadifficultyLabelV2 != null && oadifficultyLabelV2.isVisible()) {
					View labelV2 = oadifficultyLabelV2.createViewWithBorder(context, true, R.color.oa_black);
					difficultyLabels.addView(labelV2);
					setVisibilityIfChanged(difficultyLabels, View.VISIBLE);
					rowsToDraw++;
					displayedLabel = true;
				}
			}
			// The container is hidden only when neither source added a view, and this is checked
			// after both have run.
			if (difficultyLabels.getChildCount() == 0) {
				setVisibilityIfChanged(difficultyLabels, View.GONE);
			}
		}

		if (additionalLabelView != null) {
			boolean displayedAdditionLabel = false;

			// The chain allows at most one additional label, so it adds at most one row. PLAN
			// comes first, then a stages tour, then stage info.
			if (snippet.hasLabel(Label.PLAN)) {
				setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
				additionalLabelView.showText(context.getString(R.string.tour_plan).toUpperCase(),
					getColor(context, R.color.oa_gray_57),
					getColor(context, R.color.oa_white),
					true);
				rowsToDraw++;
				displayedLabel = true;
				displayedAdditionLabel = true;

			} else if (snippet.isStagesTour()) {
				setVisibilityIfChanged(additionalLabelView, View.VISIBLE);
				additionalLabelView.showGrayResource(R.string.stagesTour, true);
				rowsToDraw++;
				displayedLabel = true;
				displayedAdditionLabel = true;
			} else if (snippet.getStageTourInfo() != null && !snippet.getStageTourInfo().isEmpty()) {
				setVisibilityIfChanged(additionalLabelView, View.VISIBLE);

				// Only the first stage-info entry is read. A stage of 3 puts "3" into the
				// stageApps text, while 0 or a negative number falls back to the plain stage text.
				int stageNumber = snippet.getStageTourInfo().get(0).getStage();
				if (stageNumber > 0) {
					additionalLabelView.showGrayText(
						ResourceTextBuilder.createWithResource(context, R.string.stageApps)
							.withValue(String.valueOf(stageNumber))
							.getText(),
						true);
				} else {
					additionalLabelView.showGrayText(context.getString(R.string.stage), true);
				}

				rowsToDraw++;
				displayedLabel = true;
				displayedAdditionLabel = true;
			}

			// reset and GONE happen only when none of the three cases above matched.
			if (!displayedAdditionLabel) {
				additionalLabelView.reset();
				setVisibilityIfChanged(additionalLabelView, View.GONE);
			}
		}

		if (closedLabelView != null) {
			boolean isClosedLabelVisible = false;
			if (snippet.getOpenState() != null) {

				OpenState openState = snippet.getOpenState();
				// A null or UNKNOWN state leaves isClosedLabelVisible false, so the closed label
				// is reset and hidden.
				if ((openState != null)
					&& (openState != OpenState.UNKNOWN)) {
					isClosedLabelVisible = true;

					setVisibilityIfChanged(closedLabelView, View.VISIBLE);
					switch (openState) {
						case CLOSED:
							// For CLOSED, the background and text colors switch with dark mode,
							// while the dot color stays the same.
							closedLabelView.showResourceWithDot(R.string.openTime_closed,
								getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_open_state_closed_background_dark_mode : R.color.oa_open_state_closed_background),
								getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_gray_f3 : R.color.oa_gray_27),
								getColor(context, R.color.oa_open_state_closed),
								true);
							break;
						case OPENED:
							closedLabelView.showGrayResourceWithDot(R.string.openedState_opened, getColor(context, R.color.oa_open_state_opened), true);
							break;
						case PARTLY_OPENED:
							closedLabelView.showGrayResourceWithDot(R.string.partly_open, getColor(context, R.color.oa_open_state_partly), true);
							break;
					}
					rowsToDraw++;
					displayedLabel = true;
				}
			}

			if (!isClosedLabelVisible) {
				closedLabelView.reset();
				setVisibilityIfChanged(closedLabelView, View.GONE);
			}
		}

		// This only ever hides ratingView. For example, a difficulty label plus a closed label
		// make 2 rows and hide it, while a single row leaves its visibility as it was.
		if (rowsToDraw > 1 && ratingView != null) {
			ratingView.setVisibility(View.GONE);
		}

		// When no label was shown but ratingVisible was already true, the distance view gets a top
		// padding of 20dp converted to pixels, and its other paddings are kept.
		if (displayedLabel) {
			ratingVisible = true;
		} else if (ratingVisible && distanceView != null) {
			distanceView.setPadding(distanceView.getPaddingLeft(),
				DimensionUtils.dpToPixelSize(context, 20f),
				distanceView.getPaddingRight(),
				distanceView.getPaddingBottom()
			);
		}
	}

	@Override
	public void refreshLayout() {
		// Avoid only partially visible subviews
		super.refreshLayout();
		// The four metric views are checked one by one, and the results of these calls are not
		// used.
		if (ascentView != null) {
			ViewExtensionsKt.hideIfOutsideParent(ascentView, layout);
		}
		if (descentView != null) {
			ViewExtensionsKt.hideIfOutsideParent(descentView, layout);
		}
		if (durationView != null) {
			ViewExtensionsKt.hideIfOutsideParent(durationView, layout);
		}
		if (lengthView != null) {
			ViewExtensionsKt.hideIfOutsideParent(lengthView, layout);
		}
		// Because && binds tighter than ||, each view's own check still runs. A true result from
		// the additional label flows into difficultyLabelsHidden, and that, like a hidden closed
		// label, hides ratingView.
		boolean additionalLabelHidden = additionalLabelView != null && ViewExtensionsKt.hideIfOutsideParent(additionalLabelView, layout);
		boolean difficultyLabelsHidden = difficultyLabels != null && ViewExtensionsKt.hideIfOutsideParent(difficultyLabels, layout) || additionalLabelHidden;
		if (closedLabelView != null && ViewExtensionsKt.hideIfOutsideParent(closedLabelView, layout) || difficultyLabelsHidden) {
			if (ratingView != null) {
				ratingView.setVisibility(View.GONE);
			}
		}
	}
}
