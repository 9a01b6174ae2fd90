/*
 * Layout sizing and label helpers for item snippets, keyed by an integer snippet mode or by the
 * item's OoiType. normalizeSnippetMode turns unknown modes into 2, so the margin, layout-param and
 * padding switches receive a mode they expect. Those switches convert dp values to pixels through
 * DimensionUtils. Margins and padding are returned as arrays in left, top, right, bottom order.
 * The remaining methods build display titles, choose string resources for a type, and map a
 * styled-attribute integer to a type.
 */
package app.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.OAApplication;

import app.challenge.ui.ChallengeTextFormatter;
import app.shell.AppConfig;
import app.display.DimensionUtils;

public class SnippetUtils
{

	/**
	 * The listed modes pass through unchanged. Every other value, such as 0, 13, 14, 15 or a
	 * negative number, becomes 2; for example, 14 gives 2.
	 */
	public static int normalizeSnippetMode(int snippetMode)
	{
		switch (snippetMode) {
			case 1:
				return 1;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			case 9:
				return 9;
			case 10:
				return 10;
			case 11:
				return 11;
			case 12:
				return 12;
			case 16:
				return 16;
			case 17:
				return 17;
			default:
				return 2;
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public static int[] getSnippetMargins(Context context, int mode)
	{
		float marginSize;
		float marginTop = 0;
		float marginRight = 0;
		float marginBottom = 0;
		float marginLeft = 0;

		switch (mode) {
			case 1:
				marginSize = DimensionUtils.dpToPixelSize(context, 16);
				marginTop = marginSize;
				marginBottom = marginSize;
				break;
			case 3:
			case 5:
			case 6:
				marginSize = DimensionUtils.dpToPixelSize(context, 12);
				marginTop = marginSize;
				marginRight = marginSize;
				marginBottom = marginSize;
				marginLeft = marginSize;
				break;
		}

		return new int[]{Math.round(marginLeft), Math.round(marginTop), Math.round(marginRight), Math.round(marginBottom)};
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public static ViewGroup.MarginLayoutParams createSnippetLayoutParams(Context context, int snippetMode)
	{
		// Mode 4 gives square cells, and mode 16 gives fixed-width cells whose height wraps the
		// content. Both subtract the left plus right margins twice, once from the screen width and
		// once from each column.
		switch (snippetMode) {
			case 4:
				int preferredWidth = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width);
				int[] margins = getSnippetMargins(context, snippetMode);
				int combinedHorizontalMarginsDouble = (margins[0] + margins[2]) * 2;
				int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

				int availableWidth = screenWidth - combinedHorizontalMarginsDouble;
				// Example: a 1080px screen with a preferred width of 300px and no margins gives
				// floor(1080/300) = 3 columns, each 360px wide. A screen narrower than one preferred
				// width still gets one column.
				int columns = Math.max(1, (int) Math.floor(availableWidth / (preferredWidth + combinedHorizontalMarginsDouble * 1.0f)));
				// Integer division drops the remainder; for example, 1000px over 3 columns gives
				// 333px per cell before margins are subtracted.
				int width = (availableWidth / columns) - combinedHorizontalMarginsDouble;

				// Fix the aspect ratio.
				return new ViewGroup.MarginLayoutParams(width, width);

			case 16:
				preferredWidth = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_dynamic_gallery_small_width);

				// When the setting is missing, the NaN default makes fontScale > 1f false, so the
				// normal column count is used.
				float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, Float.NaN);
				margins = getSnippetMargins(context, snippetMode);
				combinedHorizontalMarginsDouble = (margins[0] + margins[2]) * 2;
				screenWidth = context.getResources().getDisplayMetrics().widthPixels;

				availableWidth = screenWidth - combinedHorizontalMarginsDouble;
				// Force one column if font-scaling is enabled.
				columns = fontScale > 1f ? 1 : Math.max(1, (int) Math.floor(availableWidth / (preferredWidth + combinedHorizontalMarginsDouble * 1.0f)));
				width = (availableWidth / columns) - combinedHorizontalMarginsDouble;

				return new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Modes 5 and 6 wrap the width and fill the height, while mode 3 wraps both. Every
			// other mode, including 1 and 2, fills the width and wraps the height.
			case 5:
			case 6:
				return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			case 3:
				return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			default:
				return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public static int[] getSnippetPadding(Context context, int mode)
	{
		float paddingSize;
		float paddingTop = 0;
		float paddingRight = 0;
		float paddingBottom = 0;
		float paddingLeft = 0;

		switch (mode) {
			case 3:
			case 5:
			case 6:
				paddingSize = DimensionUtils.dpToPixelSize(context, 4);
				paddingRight = paddingSize;
				paddingLeft = paddingSize;
				break;
			case 4:
			case 16:
				paddingSize = DimensionUtils.dpToPixelSize(context, 4);
				paddingTop = paddingSize;
				paddingRight = paddingSize;
				paddingBottom = paddingSize;
				paddingLeft = paddingSize;
				break;
			case 1:
			case 10:
				paddingSize = DimensionUtils.dpToPixelSize(context, 16);
				paddingRight = paddingSize;
				paddingLeft = paddingSize;
				break;
			case 2:
				// Mode 2 reuses paddingSize, giving 8dp vertical padding and then 16dp horizontal
				// padding.
				paddingSize = DimensionUtils.dpToPixelSize(context, 8);
				paddingTop = paddingSize;
				paddingBottom = paddingSize;
				paddingSize = DimensionUtils.dpToPixelSize(context, 16);
				paddingRight = paddingSize;
				paddingLeft = paddingSize;
				break;
		}

		return new int[]{Math.round(paddingLeft), Math.round(paddingTop), Math.round(paddingRight), Math.round(paddingBottom)};
	}

	/**
	 * Challenge snippets that have a template title show it filled with their goal. The cast
	 * relies on every CHALLENGE-typed snippet being a ChallengeSnippet. All other snippets show
	 * their plain title, and both results go through the id prefix.
	 */
	public static String getSnippetDisplayTitle(Context context, OoiSnippet ooiSnippet)
	{
		// Special handling for challenges: if there's a templateTitle, it takes precedence.
		if (ooiSnippet.getType() == OoiType.CHALLENGE) {
			ChallengeSnippet challengeSnippet = (ChallengeSnippet) ooiSnippet;
			if (challengeSnippet.getTemplateTitle() != null) {
				ChallengeTextFormatter formatter = new ChallengeTextFormatter(context);
				String title = formatter.fillGoalTemplate(challengeSnippet.getTemplateTitle(), challengeSnippet.getGoal());
				return SnippetUtils.prefixWithId(context, ooiSnippet.getId(), title);
			}
		}

		return SnippetUtils.prefixWithId(context, ooiSnippet.getId(), ooiSnippet.getTitle());
	}

	/**
	 * Without an app config, or with showing ids switched off, the title is returned unchanged.
	 * Otherwise, id "42" and title "Lake" give "[42] Lake". In that case both id and title must be
	 * non-null, because String.concat rejects null.
	 */
	public static String prefixWithId(Context context, String id, String title)
	{
		// Show the ID in front of the title if showing IDs is enabled
		AppConfig appConfig = OAApplication.getAppConfig(context);

		if (appConfig != null && appConfig.showIds()) {
			return "[".concat(id).concat("] ").concat(title);
		} else {
			return title;
		}
	}

	public static @StringRes
	int getSnippetTypeTitleRes(OoiSnippet ooiSnippet)
	{
		OoiType type = ooiSnippet.getType();
		return getTypeTitleRes(type);
	}

	/**
	 * Types without a case, for example CHALLENGE, SOCIAL_GROUP, MOUNTAIN_LIFT and OTHER, get the
	 * generic details string. A null type cannot be switched on.
	 */
	public static @StringRes
	int getTypeTitleRes(OoiType type)
	{
		switch (type) {
			case POI:
				return R.string.sight;
			case TOUR:
				return R.string.tour;
			case HUT:
				return R.string.hut;
			case LODGING:
				return R.string.lodging;
			case USER:
				return R.string.user;
			case EVENT:
				return R.string.event;
			case COMMENT:
				return R.string.comment;
			case CONDITION:
				return R.string.condition;
			case SKIRESORT:
				return R.string.skiresort;
			case GASTRONOMY:
				return R.string.poi_EatAndDrink;
			case LITERATURE:
				return R.string.literature;
			case ORGANIZATION:
				return R.string.partner;
			case GUIDE:
				return R.string.guide;
			case WEBCAM:
				return R.string.webcam;
			case REGION:
				return R.string.region;
			case OFFER:
				return R.string.offer;
			case STORY:
				return R.string.story;
			case AVALANCHE_REPORT:
				return R.string.avalanche_report;
			case BASKET:
				return R.string.list;
			case CUSTOM_PAGE:
				return R.string.custom_page;
			case LANDING_PAGE:
				return R.string.landing_page;
			case KNOWLEDGE_PAGE:
				return R.string.knowledgePages;
			case FACILITY:
				return R.string.facilityLocation;
			case TASK:
				return R.string.task;
			case IMAGE:
				return R.string.image;
			case DOCUMENT:
				return R.string.document;
			case TRACK:
				return R.string.track;
			case TEAM_ACTIVITY:
				return R.string.teamactivity;
			case ACCESSIBILITY_REPORT:
				return R.string.accessibility;
			default:
				return R.string.details;
		}
	}

	/**
	 * Tour, lodging and hut get their own description titles, and every other type gets the
	 * generic description title.
	 */
	public static int getDescriptionTitleRes(OoiSnippet ooiSnippet)
	{
		final OoiType type = ooiSnippet.getType();
		switch (type) {
			case TOUR:
				return R.string.theTour;

			case LODGING:
				return R.string.theLodging;

			case HUT:
				return R.string.theHut;

			default:
				return R.string.description;
		}
	}

	/**
	 * Reads the integer at index 4 of the typed array, defaulting to -1. Values 1 to 38 map to one
	 * type each. A null array, a missing attribute or any other value returns null.
	 */
	public static OoiType readOoiTypeFromAttributes(TypedArray typedArray)
	{
		if (typedArray == null) {
			return null;
		}

		final int typeInt = typedArray.getInt(4, -1);

		switch (typeInt) {

			case 1:
				return OoiType.TOUR;
			case 2:
				return OoiType.TRACK;
			case 3:
				return OoiType.POI;
			case 4:
				return OoiType.GASTRONOMY;
			case 5:
				return OoiType.WEBCAM;
			case 6:
				return OoiType.REGION;
			case 7:
				return OoiType.AVALANCHE_REPORT;
			case 8:
				return OoiType.COMMENT;
			case 9:
				return OoiType.CONDITION;
			case 10:
				return OoiType.EVENT;
			case 11:
				return OoiType.LODGING;
			case 12:
				return OoiType.OFFER;
			case 13:
				return OoiType.STORY;
			case 14:
				return OoiType.SKIRESORT;
			case 15:
				return OoiType.LITERATURE;
			case 16:
				return OoiType.BASKET;
			case 17:
				return OoiType.HUT;
			case 18:
				return OoiType.USER;
			case 19:
				return OoiType.ORGANIZATION;
			case 20:
				return OoiType.GUIDE;
			case 21:
				return OoiType.LANDING_PAGE;
			case 22:
				return OoiType.KNOWLEDGE_PAGE;
			case 23:
				return OoiType.CUSTOM_PAGE;
			case 24:
				return OoiType.FACILITY;
			case 25:
				return OoiType.TASK;
			case 26:
				return OoiType.IMAGE;
			case 27:
				return OoiType.DOCUMENT;
			case 28:
				return OoiType.ACCESSIBILITY_REPORT;
			case 29:
				return OoiType.CHALLENGE;
			case 30:
				return OoiType.SOCIAL_GROUP;
			case 31:
				return OoiType.TEAM_ACTIVITY;
			case 32:
				return OoiType.MOUNTAIN_LIFT;
			case 33:
				return OoiType.CROSS_COUNTRY_SKI_RUN;
			case 34:
				return OoiType.SKI_RUN;
			case 35:
				return OoiType.SLEDGING_TRACK;
			case 36:
				return OoiType.SNOW_SHOEING_TRACK;
			case 37:
				return OoiType.WINTER_HIKING_TRACK;
			case 38:
				return OoiType.OTHER;
		}

		return null;
	}

}
