/*
 * Single-method callback receiving a snippet and an optional basket action.
 */
package app.gallery2

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

fun interface SnippetActionListener {

    fun onSnippetAction(ooiSnippet: OoiSnippet, action: BasketAction?)
}
