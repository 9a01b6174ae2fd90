/*
 * Every typed put wraps its value, or each item of its list, in the matching wrapper and stores it
 * under the key. Every typed get reads that key back through value or values, which unwrap
 * BaseParcelableWrapper instances. A put and its get are linked only by the key, so the caller
 * must read with the getter for the type it stored. The unwrapping cast is unchecked, so reading
 * an Image key with getCategory ends in a ClassCastException rather than null. The puts call
 * methods on the bundle, so it must not be null.
 */
package com.zendelix.sdk.utils;

import android.os.Bundle;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.filter.FilterValueWrapper;
import com.zendelix.sdk.utils.parcelable.query.SuggestQueryWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.ApiLocationWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.CategoryWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.CoordinatesItemWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.DocumentWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.ImageWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.PlatformDataObjectWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.RatingDetailsWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.RelatedOoiWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.TeamActivityParticipantWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Puts SDK objects into {@link Bundle}s through their parcelable wrappers and reads them back.
 * Each put returns the bundle; each get gives null for a null bundle or a missing key.
 */
public class BundleUtils {

	/**
	 * The same bundle comes back, so puts can be nested, e.g. put(put(b, "a", location), "b",
	 * image).
	 */
	public static Bundle put(Bundle bundle, String key, ApiLocation value) {
		return putWrapper(bundle, key, new ApiLocationWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, OoiSnippet value) {
		return putWrapper(bundle, key, new OoiSnippetWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, Image value) {
		return putWrapper(bundle, key, new ImageWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, Document value) {
		return putWrapper(bundle, key, new DocumentWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, Category value) {
		return putWrapper(bundle, key, new CategoryWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, PlatformDataObject value) {
		return putWrapper(bundle, key, new PlatformDataObjectWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, RelatedOoi value) {
		return putWrapper(bundle, key, new RelatedOoiWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, RatingDetails value) {
		return putWrapper(bundle, key, new RatingDetailsWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, SuggestQuery value) {
		return putWrapper(bundle, key, new SuggestQueryWrapper(value));
	}

	public static Bundle put(Bundle bundle, String key, List<Image> values) {
		return putList(bundle, key, values, ImageWrapper::new);
	}

	/**
	 * Named rather than another put overload, because put(Bundle, String, List<Category>) would
	 * erase to the same signature as the List<Image> one.
	 */
	public static Bundle putCategories(Bundle bundle, String key, List<Category> values) {
		return putList(bundle, key, values, CategoryWrapper::new);
	}

	public static Bundle putPlatformDataObjects(Bundle bundle, String key, List<PlatformDataObject> values) {
		return putList(bundle, key, values, PlatformDataObjectWrapper::new);
	}

	public static Bundle putRelatedOois(Bundle bundle, String key, List<RelatedOoi> values) {
		return putList(bundle, key, values, RelatedOoiWrapper::new);
	}

	public static Bundle putCoordinatesItems(Bundle bundle, String key, List<CoordinatesItem> values) {
		return putList(bundle, key, values, CoordinatesItemWrapper::new);
	}

	public static Bundle putTeamActivityParticipants(Bundle bundle, String key, List<TeamActivityParticipant> values) {
		return putList(bundle, key, values, TeamActivityParticipantWrapper::new);
	}

	public static Bundle putFilterValues(Bundle bundle, String key, List<FilterValue> values) {
		return putList(bundle, key, values, FilterValueWrapper::new);
	}

	/**
	 * Null also when the key holds a Parcelable that is no BaseParcelableWrapper, e.g. one stored
	 * there by other code.
	 */
	public static ApiLocation getApiLocation(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static OoiSnippet getOoiSnippet(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static Image getImage(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static Category getCategory(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static PlatformDataObject getPlatformDataObject(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static RelatedOoi getRelatedOoi(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static RatingDetails getRatingDetails(Bundle bundle, String key) {
		return value(bundle, key);
	}

	public static SuggestQuery getSuggestQuery(Bundle bundle, String key) {
		return value(bundle, key);
	}

	/**
	 * A new list in stored order; null if nothing was stored or a null list was put.
	 */
	public static List<Image> getImages(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<Category> getCategories(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<PlatformDataObject> getPlatformDataObjects(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<RelatedOoi> getRelatedOois(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<CoordinatesItem> getCoordinatesItems(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<TeamActivityParticipant> getTeamActivityParticipants(Bundle bundle, String key) {
		return values(bundle, key);
	}

	public static List<FilterValue> getFilterValues(Bundle bundle, String key) {
		return values(bundle, key);
	}

	private static Bundle putWrapper(Bundle bundle, String key, Parcelable wrapper) {
		// Bundle.putParcelable replaces whatever the key held before, of any type.
		bundle.putParcelable(key, wrapper);
		return bundle;
	}

	/**
	 * A null list is stored as null.
	 */
	private static <T> Bundle putList(Bundle bundle, String key, List<T> values, Function<T, ? extends Parcelable> wrap) {
		ArrayList<Parcelable> wrappers = null;
		if (values != null) {
			// Sized to the input, since each item yields exactly one wrapper.
			wrappers = new ArrayList<>(values.size());
			for (T value : values) {
				// Items are wrapped in list order; a null item is handed to the wrapper function
				// as is.
				wrappers.add(wrap.apply(value));
			}
		}
		// Bundle takes only an ArrayList of Parcelables here, which is why the caller's list is
		// rebuilt as wrappers rather than stored as is. A null wrappers list leaves the key
		// present with a null value.
		bundle.putParcelableArrayList(key, wrappers);
		return bundle;
	}

	@SuppressWarnings("unchecked")
	private static <T> T value(Bundle bundle, String key) {
		Parcelable wrapper = bundle != null ? bundle.getParcelable(key) : null;
		// The instanceof test turns both a missing key (null) and a foreign Parcelable into null.
		// The cast to T is unchecked, so the real type check happens at the typed getter's return.
		return wrapper instanceof BaseParcelableWrapper ? ((BaseParcelableWrapper<T>) wrapper).value() : null;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> values(Bundle bundle, String key) {
		ArrayList<Parcelable> wrappers = bundle != null ? bundle.getParcelableArrayList(key) : null;
		if (wrappers == null) {
			return null;
		}
		// Keeps the stored order, e.g. wrappers [A, B] give [A.value(), B.value()].
		List<T> result = new ArrayList<>(wrappers.size());
		for (Parcelable wrapper : wrappers) {
			// Unlike value, each element is cast without an instanceof test, so the list must hold
			// only BaseParcelableWrapper elements, as putList writes them.
			result.add(((BaseParcelableWrapper<T>) wrapper).value());
		}
		return result;
	}
}
