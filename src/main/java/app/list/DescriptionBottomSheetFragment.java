/*
 * Shows a bottom sheet with a title, a short text, a long text, an optional extra title and text,
 * and an optional ad. The two source-specific factories pull those strings from a detailed item or
 * a project page. Both pass them to newInstance, which packs them into the argument Bundle under
 * string keys. onCreateView reads the same keys back, so the key names in both places must stay
 * identical. Arguments must be set before the view is created, because without them the sheet is
 * inflated but left empty.
 */
package app.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.framework.views.AdMobView;

import app.binding.LayoutHolder;
import app.ui.fragments.AdLoader;
import app.ui.fragments.TextViewHelper;
import dialog.AppBottomSheetFragment;

public class DescriptionBottomSheetFragment extends AppBottomSheetFragment
{

	/**
	 * The item's type picks the title resource, so a tour gets the tour-specific title and most
	 * other types get the generic description title. Each text is null when the item has no texts
	 * object. The tip title is only set when a tip text exists, so a title is never passed without
	 * its text.
	 */
	public static DescriptionBottomSheetFragment newInstanceFromOoi(Context context, OoiDetailed ooi, boolean hideAdvertisement)
	{
		final String moduleTitle = context.getString(SnippetUtils.getDescriptionTitleRes(ooi));
		final String shortText = ooi.getTexts() != null ? ooi.getTexts().getShort() : null;
		final String longText = ooi.getTexts() != null ? ooi.getTexts().getLong() : null;
		final String tipText = ooi.getTexts() != null ? ooi.getTexts().getTip() : null;
		final String tipTitle = tipText != null ? context.getString(R.string.tipOfTheAuthor) : null;

		return DescriptionBottomSheetFragment.newInstance(moduleTitle, shortText, longText, tipTitle, tipText, hideAdvertisement);
	}

	/**
	 * Uses the page's menu title as the sheet title, which is null when the page has no texts. No
	 * extra section is passed, and the ad is never hidden.
	 */
	public static DescriptionBottomSheetFragment newInstanceFromProjectPage(ProjectPage projectPage)
	{
		final String moduleTitle = projectPage.getTexts() != null ? projectPage.getTexts().getMenuTitle() : null;
		final String shortText = projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null;
		final String longText = projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null;

		return DescriptionBottomSheetFragment.newInstance(moduleTitle, shortText, longText, null, null, false);
	}

	/**
	 * Any argument may be null. start_expanded is always stored as true, but nothing in this file
	 * reads it.
	 */
	public static DescriptionBottomSheetFragment newInstance(String moduleTitle, String shortText, String longText, String additionalTitle, String additionalText, boolean hideAdvertisement)
	{
		Bundle args = new Bundle();
		args.putString("module_title", moduleTitle);
		args.putString("short_text", shortText);
		args.putString("long_text", longText);
		args.putString("additional_title", additionalTitle);
		args.putString("additional_text", additionalText);
		args.putBoolean("start_expanded", true);
		args.putBoolean("hide_advertisement", hideAdvertisement);

		DescriptionBottomSheetFragment fragment = new DescriptionBottomSheetFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The views are looked up before the argument check, so the early return still hands back a
	 * fully inflated but unfilled layout.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_bottom_sheet_description_dialog, inflater, container);

		TextView moduleTitleText = layoutHolder.findView(R.id.text_title);
		TextView shortDescriptionText = layoutHolder.findView(R.id.text_short);
		TextView longDescriptionText = layoutHolder.findView(R.id.text_long);
		TextView additionalTitleText = layoutHolder.findView(R.id.text_additional_title);
		TextView additionalText = layoutHolder.findView(R.id.text_additional_text);

		// With no arguments or no attached context, no text is set and no ad is loaded.
		if (getArguments() == null || getContext() == null) {
			return layoutHolder.getView();
		}

		String moduleTitle = getArguments().getString("module_title");
		// Falls back to a string resource id stored under module_title_id. None of the factories
		// here set that key, so this path only runs for arguments that carry it.
		if (moduleTitle == null && getArguments().containsKey("module_title_id")) {
			moduleTitle = getContext().getString(getArguments().getInt("module_title_id"));
		}

		String shortDescription = getArguments().getString("short_text");
		String longDescription = getArguments().getString("long_text");
		String additionalTextTitle = getArguments().getString("additional_title");
		String tipDescription = getArguments().getString("additional_text");
		// A missing hide_advertisement key defaults to false, so the ad is shown.
		boolean hideAd = getArguments().getBoolean("hide_advertisement", false);

		// Any of these values may be null, for example every text from an item without a texts
		// object.
		TextViewHelper.setHtmlTextAndLinks(moduleTitleText, moduleTitle);
		TextViewHelper.setHtmlTextAndLinks(shortDescriptionText, shortDescription);
		TextViewHelper.setHtmlTextAndLinks(longDescriptionText, longDescription);
		TextViewHelper.setHtmlTextAndLinks(additionalTitleText, additionalTextTitle);
		TextViewHelper.setHtmlTextAndLinks(additionalText, tipDescription);

		if (!hideAd) {
			// The ad_view found in the layout is cast to AdMobView, so that id must hold a view of
			// that type.
			AdLoader.load(this, (AdMobView) layoutHolder.findView(R.id.ad_view));
		}

		return layoutHolder.getView();
	}
}
