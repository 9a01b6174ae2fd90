/*
 * Turns tags, difficulty labels, difficulty entries and skiing techniques into helpers that each
 * render one colored chip in a PropertyView. Each helper holds either a literal title or a string
 * resource id, plus optional background and border color resource ids, where zero means unset.
 * Companion factories build the helpers, setColor and setBorderColor adjust the colors, and
 * bindView or the createView methods render the chip. A helper with no title renders nothing.
 */
package app.list

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

class DifficultyLabelHelper {
    private var title: String? = null
    private var titleId: Int = 0
    private var color: Int = 0
    private var borderColor: Int = 0

    /**
     * A tag supplies only a literal title and leaves the colors at zero, so bindView falls back to
     * a gray background and black text.
     */
    constructor(property: Tag) {
        titleId = 0
        color = 0
        title = property.title
    }

    /**
     * Private, so a label goes through fromLabel. The title comes from a string resource and the
     * background from the label's color. Both are zero for labels other than the three mapped
     * ones, which leaves the helper without a title and so invisible.
     */
    private constructor(difficultyLabel: DifficultyLabel) {
        title = null
        titleId = getTitleFromLabel(difficultyLabel)
        color = getColorFromLabel(difficultyLabel)
    }

    private fun getColorFromLabel(difficultyLabel: DifficultyLabel) = when (difficultyLabel) {
        DifficultyLabel.EASY -> R.color.oa_difficulty_easy
        DifficultyLabel.MODERATE -> R.color.oa_difficulty_moderate
        DifficultyLabel.DIFFICULT -> R.color.oa_difficulty_difficult
        else -> 0
    }

    private fun getTitleFromLabel(difficultyLabel: DifficultyLabel) = when (difficultyLabel) {
        DifficultyLabel.EASY -> R.string.difficulty_easy
        DifficultyLabel.MODERATE -> R.string.difficulty_medium
        DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
        else -> 0
    }

    /**
     * Returns true only when a title exists and a view was given; without a title the view is
     * reset instead. A title id above zero wins over the literal title.
     */
    fun bindView(context: Context, propertyView: PropertyView?, useSmallLayout: Boolean): Boolean {
        if (hasTitle()) {
            propertyView?.let {
                val title = titleId.let { if (it > 0) context.resources.getString(it) else this.title
                        ?: "" }
                // black text, except on a colored background that is not white
                val textColor = color.let { color ->
                    if (color > 0)
                        if (color == R.color.oa_white) R.color.oa_black
                        else R.color.oa_white
                    else R.color.oa_black
                }
                // A zero color falls back to the gray divider. An unset border reuses the
                // background color, so the border blends in unless setBorderColor was called.
                val backColor = color.let { if (it > 0) it else R.color.oa_gray_divider }
                val borderColor = backColor.let { if (this.borderColor > 0) this.borderColor else it }
                it.renderText(if (titleId > 0) context.getString(titleId) else title.orEmpty(),
                        ContextCompat.getColor(context, backColor),
                        ContextCompat.getColor(context, textColor),
                        useSmallLayout,
                        borderColor = ContextCompat.getColor(context, borderColor)
                )
            }
            return propertyView != null
        } else {
            propertyView?.reset()
            return false
        }
    }

    fun createView(context: Context, useSmallLayout: Boolean = false): View? = if (hasTitle()) {
        PropertyView(context).also { bindView(context, it, useSmallLayout) }
    } else {
        null
    }

    fun createViewWithBorder(context: Context, useSmallLayout: Boolean, borderColor: Int): View? = if (hasTitle()) {
        PropertyView(context).also {
            // The border is stored on this helper before binding, so later bindView calls keep it
            // too.
            setBorderColor(borderColor)
            bindView(context, it, useSmallLayout)
        }
    } else null

    private fun hasTitle() = titleId > 0 || !title.isNullOrEmpty()

    fun isVisible(): Boolean = hasTitle()

    fun setColor(color: Int) = run { this.color = color }

    fun setBorderColor(borderColor: Int) = run { this.borderColor = borderColor }

    companion object {

        @JvmStatic
        fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<DifficultyLabelHelper> = skiingTechniques.map {
            fromText(context.getString(when (it) {
                SkiingTechnique.CLASSIC -> R.string.classic
                SkiingTechnique.SKATING -> R.string.skating
                else -> R.string.unknown
            }))
        }

        @JvmStatic
        fun fromTourSnippet(tourSnippet: TourSnippet): List<DifficultyLabelHelper> = tourSnippet.difficulties?.let { mutableListOf<DifficultyLabelHelper>().apply {
            for (difficulty in it) {
                fromDifficulty(difficulty)?.let { add(it) }
            }
        } } ?: emptyList()

        @JvmStatic
        fun fromTour(tour: Tour): List<DifficultyLabelHelper> = tour.difficulties?.let { mutableListOf<DifficultyLabelHelper>().apply {
            for (difficulty in it) {
                fromDifficulty(difficulty)?.let { add(it) }
            }
        } } ?: emptyList()

        @JvmStatic
        fun fromDifficulty(difficulty: Difficulty): DifficultyLabelHelper? = if (difficulty.type != "defaultDifficultyScale") {
            fromText(difficulty.value).also {
                it.setColor(R.color.oa_white)
                it.setBorderColor(R.color.oa_black)
            }
        } else null

        @JvmStatic
        fun fromLabel(difficulty: DifficultyLabel) = DifficultyLabelHelper(difficulty)

        @JvmStatic
        fun fromSnippetRating(tourSnippet: TourSnippet) = fromLabel((if (tourSnippet.ratingInfo != null) tourSnippet.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN)!!)

        @JvmStatic
        fun fromTags(properties: List<Tag>) = properties.map { DifficultyLabelHelper(it) }

        @JvmStatic
        fun fromText(text: String) = (Tag.builder().title(text).build() as Tag).let { DifficultyLabelHelper(it) }
    }
}
