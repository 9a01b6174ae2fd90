package snippetholder

import androidx.constraintlayout.widget.ConstraintLayout
import app.snippet.view.BaseSnippetCard

/** Content of the small list snippet with icon and count (mode 11): the shared views bound by [BaseSnippetCard]. */
class IconAndCountViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView)
