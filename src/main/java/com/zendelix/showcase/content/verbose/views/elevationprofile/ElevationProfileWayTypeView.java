/*
 * Shows a tour's way-type breakdown: one legend row per entry with title, length and share, plus a
 * bar of coloured blocks sized by each entry's length. setData stores the tour, clears the cached
 * total and calls renderLegend. renderLegend sorts the entries longest first, rebuilds both
 * containers and sizes each block from the screen width minus the margins. The total length is
 * cached in totalLength and shared, through computeTotalLength, by the bar and each
 * LegendEntryView. Margins must be set before setData, because only renderLegend copies them into
 * the layout params.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.WaytypeLegendEntry;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.fragments.ColorUtils;

import extensions.AptUtil;

import app.duration.NumberFormatter;
import app.duration.ResourceTextBuilder;

import app.units.format.FormatterFactory;
import app.units.format.DistanceFormatter;
import app.units.format.PercentFormatter;

import app.display.DimensionUtils;
import app.display.ScreenSize;

public class ElevationProfileWayTypeView extends LinearLayout {

	public ElevationProfileLegendView legendView;
	public LinearLayout colorBlock;
	public Tour tour;
	/**
	 * Pixel margins subtracted from the screen width for the bar and copied into this view's
	 * margin layout params; both stay 0 unless they are set.
	 */
	public int leftMargin, rightMargin;
	public int barHeight;
	public PercentFormatter percentFormatter;
	public DistanceFormatter lengthFormatter;
	/**
	 * NaN means the total has not been computed yet, so it is calculated only once per tour. It
	 * is reset when setData is called with a tour.
	 */
	public double totalLength = Double.NaN;

	public ElevationProfileWayTypeView(Context context, int leftMargin, int rightMargin) {
		super(context);
		initWithMargins(context, leftMargin, rightMargin);
	}

	public ElevationProfileWayTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefault(context);
	}

	/**
	 * -1 for both margins means none were supplied, so init skips setMargins.
	 */
	public final void initDefault(Context context) {
		init(context, null, -1, -1);
	}

	public final void initWithMargins(Context context, int leftMargin, int rightMargin) {
		init(context, null, leftMargin, rightMargin);
	}

	/**
	 * Both callers pass a null tour, so data arrives only through a later setData call.
	 */
	public final void init(Context context, Tour tour, int leftMargin, int rightMargin) {
		inflate(context, R.layout.elevation_profile_extended_bottom, this);
		legendView = findViewById(R.id.tagCloudView);
		colorBlock = findViewById(R.id.lLColoredBlock);
		percentFormatter = FormatterFactory.create(getContext()).createPercentFormatter();
		lengthFormatter = FormatterFactory.create(getContext()).createDistanceFormatter();

		setOrientation(LinearLayout.VERTICAL);
		barHeight = DimensionUtils.dpToPixelSize(getContext(), 8);

		// Margins apply when either one is 0 or more. setMargins takes the right margin first, so
		// initWithMargins(ctx, 16, 8) gives leftMargin 16 and rightMargin 8.
		if (leftMargin > -1 || rightMargin > -1) {
			setMargins(rightMargin, leftMargin);
		}
		if (tour != null) {
			setData(tour);
		}
	}

	public void setMargins(int rightMargin, int leftMargin) {
		this.rightMargin = rightMargin;
		this.leftMargin = leftMargin;
	}

	/**
	 * Sums the legend lengths once per tour. For lengths 1200 and 800 it gives 2000. Without
	 * way-type info the total stays NaN. The method expects tour to be non-null.
	 */
	public final double computeTotalLength() {
		if (Double.isNaN(totalLength) && tour.getWayTypeInfo() != null) {
			totalLength = 0d;

			for (WaytypeLegendEntry entry : tour.getWayTypeInfo().getLegend()) {
				totalLength += entry.getLength();
			}
		}

		return totalLength;
	}

	public final void renderLegend() {
		// Does nothing until a tour is set. legendView is null only if the inflated layout lacks
		// that id.
		if (legendView == null || tour == null) {
			return;
		}
		// The instanceof test also skips null params, which happens before the view is attached.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams instanceof MarginLayoutParams) {
			((MarginLayoutParams) layoutParams).leftMargin = leftMargin;
			((MarginLayoutParams) layoutParams).rightMargin = rightMargin;
		}

		List<WaytypeLegendEntry> legend = null;
		if (tour.getWayTypeInfo() != null) {
			legend = tour.getWayTypeInfo().getLegend();
		} else {
			legend = new ArrayList<>();
		}

		// Sorting longest first gives the legend rows and the bar blocks the same order.
		Collections.sort(legend, new LegendComparator());

		// Clearing both containers stops repeated setData calls from appending duplicate rows and
		// blocks.
		legendView.removeAllViews();
		colorBlock.removeAllViews();

		ViewGroup.LayoutParams lparams;
		double percentageOfSection; //only needed for blocks
		LegendEntryView entryView;
		View block;

		double totalLength = computeTotalLength();

		for (WaytypeLegendEntry entry : legend) {

			//Legend Entry
			entryView = new LegendEntryView(getContext(), entry);
			legendView.addView(entryView);

			//Color block
			block = new View(getContext());
			block.setBackgroundColor(ColorUtils.parseColor(entry.getColor()));
			// Gives a fraction of the total: 1200 of 2000 yields 0.6. With a 1080px screen and
			// 16px margins on each side, w is 1048 and the block is 628px, because the cast drops
			// the 0.8.
			percentageOfSection = entry.getLength() * 100d / totalLength / 100d;
			// Uses the full screen width, not the parent's width, so the blocks fill the screen
			// minus these margins.
			double w = (ScreenSize.from(getContext()).getWidth() - rightMargin - leftMargin);

			lparams = new ViewGroup.LayoutParams((int) (w * percentageOfSection), barHeight);
			block.setLayoutParams(lparams);
			colorBlock.addView(block);
		}
	}

	public void setData(Tour tour) {
		this.tour = tour;
		totalLength = Double.NaN;
		renderLegend();
	}

	public class LegendEntryView extends LinearLayout {

		public LegendEntryView(Context context, WaytypeLegendEntry entry) {
			super(context);
			bindEntry(context, null, entry);
		}

		public final void bindEntry(Context context, AttributeSet attrs, WaytypeLegendEntry entry) {

			inflate(context, R.layout.view_legend, this);

			TextView text = this.findViewById(R.id.legendText);
			View color = this.findViewById(R.id.legendColor);

			if (entry != null) {
				// The share is a percentage, so 1200 of 2000 gives 60. The row text is the
				// sanitised title, a space, the formatted length and that percentage in
				// parentheses.
				double percentage = entry.getLength() * 100d / ElevationProfileWayTypeView.this.computeTotalLength();
				String percentageText = ElevationProfileWayTypeView.this.getPercentFormatter().setPercentage(percentage).formatWith(NumberFormatter.withDigits(1, 1));
				text.setText(ResourceTextBuilder.create(context)
						.append(AptUtil.sanitize(entry.getTitle()))
						.append(" ")
						.append(ElevationProfileWayTypeView.this.getLengthFormatter().formatDistance(entry.getLength()))
						.appendInParentheses(percentageText)
						.getText());

				color.setBackgroundColor(ColorUtils.parseColor(entry.getColor()));
			}
		}
	}

	public class LegendComparator implements Comparator<WaytypeLegendEntry> {

		@Override
		public int compare(WaytypeLegendEntry waytypeLegendEntry, WaytypeLegendEntry waytypeLegendEntry2) {
			// Longest first. Entries of equal length compare as equal.
			return Double.compare(waytypeLegendEntry2.getLength(), waytypeLegendEntry.getLength());
		}
	}

	/**
	 * Private accessors used by LegendEntryView to reach the outer view's formatters.
	 */
	private PercentFormatter getPercentFormatter() {
		return percentFormatter;
	}

	private DistanceFormatter getLengthFormatter() {
		return lengthFormatter;
	}
}
