package snippetholder

import androidx.constraintlayout.widget.ConstraintLayout
import app.snippet.view.BaseSnippetCard

/** Content of the detailed fullscreen gallery snippet (mode 12): the shared views bound by [BaseSnippetCard]. */
class DetailedGalleryViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView)
