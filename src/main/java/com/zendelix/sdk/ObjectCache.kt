/*
 * Reads snippets for the given ids and stores snippet lists; each call takes a display option and
 * optional caching options.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

interface ObjectCache {

    fun <T : OoiSnippet> load(ids: List<String>, displayOption: DisplayOption, cachingOptions: CachingOptions?): List<T>

    fun <T : OoiSnippet> cache(objects: List<T>?, displayOption: DisplayOption, cachingOptions: CachingOptions?)
}
