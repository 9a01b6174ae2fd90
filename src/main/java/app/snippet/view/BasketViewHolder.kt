/*
 * Binds a basket snippet card. After the base binding, it tints the category icon black. It then
 * picks a built-in drawable for the four known basket ids, or falls back to loading the category's
 * icon through Glide. handle shows the basket's item count, with a plural-aware content
 * description.
 */
package app.snippet.view

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import androidx.core.content.ContextCompat
import app.units.format.FormatterFactory
import app.duration.ResourceTextBuilder

internal class BasketViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

	val categoryIconView: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
	val countView: TextView? = contentView.findViewById(R.id.snippet_count)

	override fun bind(
		oax: OAX,
		glideRequests: GlideRequests,
		formatter: FormatterFactory,
		snippet: OoiSnippet
	) {
		super.bind(oax, glideRequests, formatter, snippet)

		categoryIconView?.let {
			it.setColorFilter(ContextCompat.getColor(context, R.color.oa_black))
			var handled: Boolean = false

			// Only basket-type snippets whose id equals one of the four repository basket local
			// ids get a local drawable. In the when, -1 means no match.
			if (snippet.category.ooiType == OoiType.BASKET) {
				val drawableId: Int = when (snippet.id) {
					BasketsRepository.BasketId.MY_MAP.localId -> R.drawable.ic_my_map_24dp
					BasketsRepository.BasketId.PLANNED.localId -> R.drawable.ic_eye_24dp
					BasketsRepository.BasketId.DONE.localId -> R.drawable.ic_checkmark_24dp
					BasketsRepository.BasketId.DEFAULT.localId -> R.drawable.ic_bookmark_24dp
					else -> -1
				}
				if (drawableId != -1) {
					it.setImageResource(drawableId)
					handled = true
				}
			}
			// Non-basket snippets, and baskets with an unmatched id, load the category icon at low
			// priority. With no category or no icon, the view keeps whatever image it already had.
			if (!handled) {
				snippet.category?.icon?.let {
					val icon = OAImage.builder(it.id).build()
					glideRequests.load(icon)
							.priority(Priority.LOW)
							.into(categoryIconView)
				}
			}
		}
	}

	override fun handle(basketSnippet: BasketSnippet) {
		super.handle(basketSnippet)
		// The visible count is the bare number. The description uses the plural resource for the
		// same count, so 3 items selects the plural form for 3.
		countView?.text = basketSnippet.items.size.toString()
		countView?.contentDescription = ResourceTextBuilder.createWithQuantity(context, R.plurals.entry_quantity, basketSnippet.items.size).getText()
	}

}
