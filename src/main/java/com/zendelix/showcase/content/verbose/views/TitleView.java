/*
 * Displays an object's title in both lists and detail pages: the detailed bind casts the object to
 * OoiSnippet and reuses the snippet bind. Each bind first resets gravity, alignment, compound
 * drawables and the click listener, because the view may have shown another object, then picks
 * text and alignment by snippet type. Organization titles are centred and can carry a verified
 * badge whose click is reported through listener. The view stays hidden outside the layout editor
 * until a bind finds a title to show.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.list.SnippetBinder;
import app.list.SnippetUtils;

import app.action2.OoiAction;
import app.action2.DetailCallback;

import app.avalanche.ui.OoiDetailedView;

import app.challenge.ui.ChallengeTextFormatter;

import app.ui.fragments.TextViewHelper;

import app.extensions.ViewExtensionsKt;

import app.display.StringUtils;

import app.units.format.FormatterFactory;

import com.zendelix.showcase.offline.DownloadState;

import app.display.DimensionUtils;

public class TitleView extends AppCompatTextView implements OoiDetailedView, SnippetBinder {

	public DetailCallback listener;

	/**
	 * Captured from the XML attributes and restored on each bind, because the Organization branch
	 * overrides gravity.
	 */
	private final int defaultGravity;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultGravity = getGravity();
		// In the layout editor the view is left visible so the preview still shows it.
		hideUnlessEditing();
	}

	private void hideUnlessEditing() {
		if (!isInEditMode()) {
			setVisibility(GONE);
		}
	}

	@Override
	public void setListener(DetailCallback listener) {
		this.listener = listener;
	}

	@Override
	public void bind(OAX OAX, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiSnippet snippet) {
		// Accessibility reports hide the title before the reset below runs, so earlier text and
		// drawables stay but are not shown.
		if (snippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
			setVisibility(View.GONE);
			return;
		}

		setGravity(defaultGravity);
		setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		setOnClickListener(null);

		// A challenge with a template title gets the goal filled into it, otherwise the plain
		// title is used. Unlike the default branch, a blank challenge title is not hidden.
		if (snippet.getType() == OoiType.CHALLENGE) {
			final ChallengeSnippet challengeSnippet = (ChallengeSnippet) snippet;
			if (challengeSnippet.getTemplateTitle() != null) {
				setText(new ChallengeTextFormatter(getContext()).fillGoalTemplate(challengeSnippet.getTemplateTitle(), challengeSnippet.getGoal()));
			} else {
				setText(snippet.getTitle());
			}

			// The gold sponsored label is added only when sponsoredBy is non-empty.
			if (challengeSnippet.getSponsoredBy() != null && !challengeSnippet.getSponsoredBy().isEmpty()) {
				TextViewHelper.addLabel(getContext(), this,
						getContext().getString(R.string.sponsored), ContextCompat.getColor(getContext(), R.color.oa_premium_gold),
						ContextCompat.getColor(getContext(), R.color.oa_black), -1);
			}
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		} else if (snippet.getType() == OoiType.SOCIAL_GROUP) {
			setText(SnippetUtils.getSnippetDisplayTitle(getContext(), snippet));
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		} else {
			final String title = SnippetUtils.getSnippetDisplayTitle(getContext(), snippet);

			// Only the default branch hides the view on a blank title, which includes a null one.
			if (!StringUtils.isNotBlank(title)) {
				// Hide empty titles!
				setVisibility(View.GONE);
				return;
			}

			setText(title);
		}

		ViewExtensionsKt.setMediumTypeface(this);

		setVisibility(View.VISIBLE);
		setTextIsSelectable(true);

		// Center the organization title
		if (snippet.getType() == OoiType.ORGANIZATION) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
			// Wrap-content width lets the centred text and its trailing verified icon sit together
			// instead of the icon being pushed to the far edge.
			final ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);

			final OrganizationSnippet organizationSnippet = (OrganizationSnippet) snippet;
			// Verified organizations get the icon at the end with 6dp padding, and a click on the
			// title then reports to the listener.
			if (organizationSnippet.hasLabel(Label.VERIFIED)) {
				setCompoundDrawablePadding(DimensionUtils.dpToPixelSize(getContext(), 6f));
				setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
				setOnClickListener(this::onVerifiedClick);
			}

		}
	}

	@Override
	public void bind(OAX OAX, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed detailed) {
		// The cast works only for detailed objects that are also OoiSnippet instances.
		bind(OAX, glideRequests, formatterFactory, (OoiSnippet) detailed);
	}

	public void setOfflineDownloadState(DownloadState state) {
	}

	/**
	 * Calls listener directly, so setListener must have run before the badge can be clicked.
	 */
	public final void onVerifiedClick(View ignored) {
		listener.onResult(OoiAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
	}
}
