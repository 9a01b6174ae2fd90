/*
 * Row with a label, percentage bar and info text inflated from view_slope_row. The constructor
 * calls init to inflate the layout and look up the three views before any binding. bindProgress
 * shows open length as a share of the total and fills the info text from a two-value string
 * resource. setDifficulty picks the label text and the bar's first color for each difficulty.
 */
package ui.widgets

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.duration.OutputFormat
import app.duration.ResourceTextBuilder
import app.units.format.DistanceFormatter
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.showcase.framework.views.PercentageView

class SlopeRowView : LinearLayout {
    /**
     * lateinit fields set in init; binding before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLabelView: TextView
    private lateinit var mPercentageView: PercentageView
    private lateinit var mInfoView: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Each call inflates view_slope_row again and adds its views to this row.
     */
    fun init(context: Context) {
        inflate(context, R.layout.view_slope_row, this)
        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    fun bindProgress(
        open: Int,
        total: Int,
        lengthFormatter: DistanceFormatter
    ) {
        mPercentageView.visibility = VISIBLE
        // Truncated percentage: open 3 of total 8 gives 37. With total 0 the double division gives
        // Infinity, converted to Int.MAX_VALUE, or NaN when open is also 0, converted to 0.
        mPercentageView.setPercentage((100.0 * (open.toDouble() / total)).toInt())

        val resourceTextBuilder = ResourceTextBuilder.createWithResource(
            context,
            R.string.rate_first_second
        )

        // open is formatted as a bare value and total with formatWholeDistance, filling the first
        // and second slots of rate_first_second.
        val distanceStr = lengthFormatter.formatWithRules(
            open.toDouble(),
            OutputFormat.VALUE_ONLY
        )

        mInfoView.text = resourceTextBuilder
            .withFirst(distanceStr)
            .withSecond(lengthFormatter.formatWholeDistance(total))
            .getText()
    }

    /**
     * Covers all four DifficultyLabel values; setColorOne receives a color resource id, not a
     * resolved color.
     */
    fun setDifficulty(difficulty: DifficultyLabel) {
        val labelText: String?
        when (difficulty) {
            DifficultyLabel.EASY -> {
                labelText = resources.getString(R.string.difficulty_easy)
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)
            }

            DifficultyLabel.MODERATE -> {
                labelText = resources.getString(R.string.difficulty_medium)
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)
            }

            DifficultyLabel.DIFFICULT -> {
                labelText = resources.getString(R.string.difficulty_difficult)
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)
            }

            DifficultyLabel.UNKNOWN -> {
                // Unknown difficulty is shown with the artificial snow label
                labelText = resources.getString(R.string.artificalSnow)
                mPercentageView.setColorOne(R.color.oa_gray_6f)
            }
        }

        mLabelView.text = labelText
    }
}
