/*
 * Builds an avalanche legend screen from one inflated layout and three LinearLayout containers.
 * onCreate obtains the ViewModel, onCreateView stores the root view and the containers, and
 * onViewCreated then fills those containers. The levels container gets a header, a divider and six
 * danger-level rows. The problems container gets a header and a divider, and its rows are appended
 * later whenever the ViewModel's LiveData emits. Annotation paragraphs and a clickable link go
 * into the content container in call order, while the exposition compass is configured in place.
 */
package app.avalanche

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.platformdata.ValueHelpText
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.ExpositionView
import app.display.DimensionUtils
import app.avalanche.ui.AvalancheLevelLegendView
import app.ui.fragments.TextViewHelper
import app.extensions.ClipboardUtils
import app.viewmodel.AvalancheProblemViewModel

class AvalancheLegendFragment : MapContainerFragment() {

    /**
     * Set in onCreateView and read again in onViewCreated to find the exposition view; it stays
     * null until the layout is inflated.
     */
    private var rootView: View? = null
    /**
     * contentContainer receives annotation and link paragraphs, levelsContainer the danger-level
     * rows, and problemsContainer the problem rows. Every use goes through ?., so a container id
     * missing from the layout leaves that section empty.
     */
    private var contentContainer: LinearLayout? = null
    private var levelsContainer: LinearLayout? = null
    private var problemsContainer: LinearLayout? = null
    /**
     * ViewModelProvider(this) scopes the ViewModel to this fragment, so it is kept across
     * configuration changes.
     */
    private var viewModel: AvalancheProblemViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(AvalancheProblemViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val holder = LayoutHolder.inflate(
                R.layout.fragment_avalanche_legend_module,
                inflater,
                container
        )
        rootView = holder.view
        // The toolbar lookup may yield null when the layout has no such id; setupToolbar receives
        // it as it is.
        setupToolbar(rootView?.findViewById<Toolbar>(R.id.toolbar))

        rootView?.let {
            contentContainer = it.findViewById(R.id.avalanche_legend_content_container)
            levelsContainer = it.findViewById(R.id.avalanche_legend_levels_container)
            problemsContainer = it.findViewById(R.id.avalanche_legend_problems_container)
        }

        // set the compass card title
        val expCompassCardTitle: TextView? = rootView?.findViewById(R.id.avalanche_legend_exposition_explanation)
        // Two different title strings are chosen depending on whether dark mode is active for the
        // current context.
        expCompassCardTitle?.text = if (ViewLayoutUtils.isDarkMode(requireContext())) {
            getString(R.string.avalanche_legendCompassCard_darkMode)
        } else {
            getString(R.string.avalanche_legendCompassCard)
        }
        markInsetsDirty(holder.view)
        return holder.view

    }

    /**
     * Relies on the container fields that onCreateView already assigned; if it runs before them,
     * every addView is skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add "Legend of avalanche problems"
        problemsContainer?.addView(createSectionHeader(R.string.legendOfAvalancheProblems))
        // The header and divider are added before observing, so problem rows that arrive later
        // always appear below them.
        problemsContainer?.addView(createDivider())
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed.
        // Each emission appends rows after whatever the container already holds and removes
        // nothing.
        viewModel?.getAvalancheProblems()?.observe(viewLifecycleOwner, Observer { problems ->
            addProblemRows(this, problems)
        })

        // add "Legend of danger levels"
        levelsContainer?.addView(createSectionHeader(R.string.legendOfDangerLevels))
        levelsContainer?.addView(createDivider())

        // show each avalanche danger level with details
        for (i in 1..6) {
            val levelView = AvalancheLevelLegendView(context)
            levelView.loadLevelIcon(i)
            when (i) {
                // Level 6 gets no detail list and no setExpanded call, unlike levels 1 to 5.
                6 -> levelView.resetHeader(R.string.unknown, true)
                1 -> {
                    // Each pair puts a shared category label first and the level-specific text
                    // second, and the four categories appear in the same order for every level.
                    val map = listOf(
                            R.string.avalanche_snowpackStability to R.string.avalanche_snowpackStability_1,
                            R.string.avalanche_triggeringProbability to R.string.avalanche_triggeringProbability_1,
                            R.string.avalanche_consequencesForPersons to R.string.avalanche_consequencesForPersons_1,
                            R.string.avalanche_frequencyAndFatalities to R.string.avalanche_frequencyAndFatalities_1
                    )
                    levelView.setDetails(R.string.avalanche_dangerLevel_1, map)
                    levelView.setExpanded(false)
                }
                2 -> {
                    val map = listOf(
                            R.string.avalanche_snowpackStability to R.string.avalanche_snowpackStability_2,
                            R.string.avalanche_triggeringProbability to R.string.avalanche_triggeringProbability_2,
                            R.string.avalanche_consequencesForPersons to R.string.avalanche_consequencesForPersons_2,
                            R.string.avalanche_frequencyAndFatalities to R.string.avalanche_frequencyAndFatalities_2
                    )
                    levelView.setDetails(R.string.avalanche_dangerLevel_2, map)
                    levelView.setExpanded(false)
                }
                3 -> {
                    val map = listOf(
                            R.string.avalanche_snowpackStability to R.string.avalanche_snowpackStability_3,
                            R.string.avalanche_triggeringProbability to R.string.avalanche_triggeringProbability_3,
                            R.string.avalanche_consequencesForPersons to R.string.avalanche_consequencesForPersons_3,
                            R.string.avalanche_frequencyAndFatalities to R.string.avalanche_frequencyAndFatalities_3
                    )
                    levelView.setDetails(R.string.avalanche_dangerLevel_3, map)
                    levelView.setExpanded(false)
                }
                4 -> {
                    val map = listOf(
                            R.string.avalanche_snowpackStability to R.string.avalanche_snowpackStability_4,
                            R.string.avalanche_triggeringProbability to R.string.avalanche_triggeringProbability_4,
                            R.string.avalanche_consequencesForPersons to R.string.avalanche_consequencesForPersons_4,
                            R.string.avalanche_frequencyAndFatalities to R.string.avalanche_frequencyAndFatalities_4
                    )
                    levelView.setDetails(R.string.avalanche_dangerLevel_4, map)
                    levelView.setExpanded(false)
                }
                5 -> {
                    val map = listOf(
                            R.string.avalanche_snowpackStability to R.string.avalanche_snowpackStability_5,
                            R.string.avalanche_triggeringProbability to R.string.avalanche_triggeringProbability_5,
                            R.string.avalanche_consequencesForPersons to R.string.avalanche_consequencesForPersons_5,
                            R.string.avalanche_frequencyAndFatalities to R.string.avalanche_frequencyAndFatalities_5
                    )
                    levelView.setDetails(R.string.avalanche_dangerLevel_5, map)
                    levelView.setExpanded(false)
                }
            }
            levelsContainer?.addView(levelView)
        }

        // The exposition view comes from the inflated layout rather than being created here, so it
        // is null if the id is absent.
        val expView: ExpositionView? = rootView?.findViewById(R.id.avalanche_legend_exposition)

        // show exposition view
        val exp = setOf(
                Exposition.NORTH,
                Exposition.NORTH_WEST,
                Exposition.NORTH_EAST,
                Exposition.EAST,
                Exposition.SOUTH_EAST
        )
        // Marks five directions visible: north, north-west, north-east, east and south-east; this
        // call does not touch the other directions.
        expView?.setExpositionsVisible(exp, true)

        // add annotations
        addAnnotationText(R.string.avalanche_legend_table_annotation_1)
        addAnnotationText(R.string.avalanche_legend_table_annotation_2)

        // add infos
        addAnnotationText(R.string.avalanche_legend_table_info_1)
        addAnnotationText(R.string.avalanche_legend_table_info_2)
        addAnnotationText(R.string.avalanche_legend_table_info_3)
        addAnnotationText(R.string.avalanche_legend_table_info_4)
        addAnnotationText(R.string.avalanche_legend_table_info_5)

        // add avalanche eaws scale info
        context?.getString(R.string.avalanche_eaws_text)?.let { text ->
            context?.getString(R.string.avalanche_eaws_url)?.let { url ->
                val spannableString = SpannableString(text)
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(textView: View) {
                        // The context and URL are read at click time; when the factory returns
                        // null, the tap does nothing.
                        val intent = IntentFactory.createIfResolvableFromUrl(context, url)
                        if (intent != null) {
                            startActivity(intent)
                        }
                    }
                }
                // The span covers the whole text, from 0 to its length, so the entire paragraph is
                // tappable.
                spannableString.setSpan(clickableSpan, 0, text.length, 0)
                addLinkText(spannableString)
            }
        }
    }

    /**
     * A null or empty list adds nothing. Each problem otherwise becomes one view with its primary
     * image id, its title and its long text. The caller passes the fragment itself.
     */
    private fun addProblemRows(fragment: AvalancheLegendFragment, problems: List<ValueHelpText>?) {
        if (problems?.isNotEmpty() == true) {
            for (problem in problems) {
                val legendView = AvalancheLevelLegendView(fragment.context)
                legendView.loadRegionImage(problem.primaryImage.id)
                legendView.addSection(problem.title, problem.texts.long)
                legendView.setExpanded(false)
                // add problemType
                fragment.problemsContainer?.addView(legendView)
            }

        }
    }

    /**
     * The resource string is rendered as HTML. The padding of 16 dp on the sides, 0 dp on top and
     * 22 dp below keeps a gap between consecutive paragraphs. requireContext throws if the
     * fragment is detached.
     */
    private fun addAnnotationText(text: Int) {
        val textView = TextView(context)
        TextViewHelper.setHtmlText(textView, context?.resources?.getString(text))
        textView.setPadding(
                DimensionUtils.dpToPixelSize(requireContext(), 16f),
                0,
                DimensionUtils.dpToPixelSize(requireContext(), 16f),
                DimensionUtils.dpToPixelSize(requireContext(), 22f)
        )
        contentContainer?.addView(textView)
    }

    /**
     * Uses the same padding as the annotation paragraphs. LinkMovementMethod is needed for the
     * ClickableSpan to receive taps.
     */
    private fun addLinkText(text: SpannableString) {
        val textView = TextView(context)
        textView.text = text
        textView.setPadding(
                DimensionUtils.dpToPixelSize(requireContext(), 16f),
                0,
                DimensionUtils.dpToPixelSize(requireContext(), 16f),
                DimensionUtils.dpToPixelSize(requireContext(), 22f)
        )
        textView.movementMethod = LinkMovementMethod.getInstance()
        contentContainer?.addView(textView)
    }

    /**
     * Returns a full-width line one dp tall, or null when the fragment has no context.
     */
    private fun createDivider(): View? {
        context?.let {
            val divider = View(context)
            divider.setBackgroundColor(resources.getColor(R.color.oa_light_gray))
            divider.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DimensionUtils.dpToPixelSize(it, 1F)
            )
            return divider
        }

        return null
    }

    /**
     * The title passes through ClipboardUtils.formatTitle and is then rendered as HTML. Margins
     * are 16 dp on the sides, 22 dp above and 8 dp below, with a 16 sp text size. Returns null
     * when there is no context.
     */
    private fun createSectionHeader(title: Int): View? {
        context?.let {
            val header = TextView(context)
            val text = getString(title)
            TextViewHelper.setHtmlText(header, ClipboardUtils.formatTitle(text))
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(
                    DimensionUtils.dpToPixelSize(it, 16F),
                    DimensionUtils.dpToPixelSize(it, 22F),
                    DimensionUtils.dpToPixelSize(it, 16F),
                    DimensionUtils.dpToPixelSize(it, 8F)
            )
            header.layoutParams = layoutParams
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            return header
        }

        return null
    }

    companion object {
        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {
            val args = Bundle().apply {
                this.putInt("module_title_id", R.string.legend)
            }
            return AvalancheLegendFragment().apply {
                arguments = args
            }
        }
    }
}
