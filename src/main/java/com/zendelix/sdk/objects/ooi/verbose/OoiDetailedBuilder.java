package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

import java.util.List;

/**
 * The setters every builder of a detailed object offers on top of the snippet ones.
 */
public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed>
	extends OoiSnippetBuilder<T, V> {

	T texts(Texts texts);

	T images(List<Image> images);

	T coordinates(List<CoordinatesItem> coordinates);

	T isWinter(boolean isWinter);

	T addImage(Image image);

	/**
	 * Adds the image; the flag's meaning is the one of the builder, see its implementation.
	 */
	T addImage(Image image, boolean flag);

	T removeImage(Image image);
}
