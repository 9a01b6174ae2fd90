package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The setters every snippet builder offers; T is the concrete builder, V the snippet it builds.
 */
public interface OoiSnippetBuilder<T extends OoiSnippetBuilder<T, V>, V extends OoiSnippet> {

	T id(String id);

	T title(String title);

	T category(Category category);

	T point(ApiLocation point);

	T meta(Meta meta);

	T primaryImage(IdObject primaryImage);

	T primaryRegion(RelatedRegion primaryRegion);

	T communityInfo(CommunityInfo communityInfo);

	T i18n(I18n i18n);

	V build();
}
