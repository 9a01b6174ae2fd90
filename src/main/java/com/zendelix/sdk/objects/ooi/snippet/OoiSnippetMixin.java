package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for {@link OoiSnippet}: a "type" without a subtype of its own (such as "other")
 * is read as an {@link OtherSnippet} instead of null; its builder then supplies OoiType.OTHER when
 * the type is unknown.
 */
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "type",
	defaultImpl = OtherSnippet.class,
	visible = true
)
public abstract class OoiSnippetMixin {
}
