/*
 * Shows the rules and regulations page for a point of interest passed in the fragment arguments.
 * onCreate reads the snippet and throws when there is none. onCreateView inflates the layout and
 * sets up the toolbar. For region snippets only, it then fills three parts: the detailed rules
 * view with protected-area information, a list of category titles each followed by its rule rows,
 * and an HTML disclaimer. newInstance stores the snippet under the same key that onCreate reads,
 * so the two keys must stay equal.
 */
package app.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action2.RuleViewHelper
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.display.HtmlUtils
import app.ui.fragments.TextViewHelper
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.RestrictedRuleCategory
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.OoiDetailedRulesView
import com.zendelix.showcase.framework.MapContainerFragment

class OoiRulesFragment : MapContainerFragment() {

    /**
     * After onCreate this is non-null, because a missing argument throws.
     */
    private var snippet: OoiSnippet? = null

    /**
     * This and the next two view fields are set in onCreateView and stay null until then or if the
     * layout lacks the id.
     */
    private var detailedRulesView: OoiDetailedRulesView? = null

    private var rulesList: LinearLayout? = null

    private var disclaimerView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments survive fragment recreation, so after a restore the snippet is read back from
        // them here.
        snippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
            ?: throw IllegalArgumentException("Must not be started without snippet argument")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_ooidetailed_rules_regulations_module,
            inflater,
            container
        )

        setupToolbarWithClickHandler(layoutHolder.findView(R.id.toolbar), false)

        detailedRulesView = layoutHolder.findView(R.id.entry_behaviour_view)

        rulesList = layoutHolder.findView(R.id.rules_regulations_list)

        disclaimerView = layoutHolder.findView(R.id.disclaimer)

        // 16 dp in whole pixels, used for each title's start and top margins and, doubled, as its
        // end padding.
        val padding = DimensionUtils.dpToPixelSize(requireContext(), 16f)

        // For other snippet types, the rules list, detailed view and disclaimer keep their
        // inflated content.
        if (snippet?.type == OoiType.REGION) {
            // The cast relies on type REGION implying a RegionSnippet instance; any other instance
            // throws ClassCastException.
            val regionSnippet = snippet as RegionSnippet
            val rules = regionSnippet.protectedAreaInfo

            detailedRulesView?.showProtectedAreaRules(rules)

            // Existing children are cleared only when categories exist, so with a null or empty
            // list the rules list keeps what the layout put there.
            if (rules.ruleClassifications() != null && !rules.ruleClassifications()!!.isEmpty()) {
                rulesList?.removeAllViews()
                rules.ruleClassifications()?.apply {
                    // Rows follow category order, a title and then its rules, so two categories
                    // with 2 and 1 rules give five rows: title, rule, rule, title, rule.
                    forEach { restrictedRuleCategory ->

                        // Show category title.
                        rulesList?.addView(createCategoryTitle(padding, restrictedRuleCategory))

                        // Show rules in the current category.
                        restrictedRuleCategory.rules?.forEach { rule ->
                            rulesList?.addView(
                                RuleViewHelper.createRuleView(
                                    requireContext(),
                                    rule.ruleIconName,
                                    rule.restrictionText,
                                    rule.comment
                                ), LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                            )
                        }
                    }
                }
            }

            // This runs for every region snippet, even when it has no categories.
            TextViewHelper.setHtmlWithGetter(
                disclaimerView,
                RuleViewHelper.buildAdoptedFromText(requireContext(), rules.externalUrl),
                true,
                HtmlUtils.ResourceImageGetter(requireContext())
            )

        }

        markInsetsDirty(layoutHolder.findView(com.huawei.wearengine.R.id.content))

        return layoutHolder.view
    }

    private fun createCategoryTitle(
        padding: Int,
        restrictedRuleCategory: RestrictedRuleCategory
    ): TextView {
        // The view uses context while the colour uses requireContext; both resolve to the
        // fragment's context while it is attached.
        return TextView(context).apply {
            // End padding is twice the base value (32 dp) and bottom padding is 12 dp.
            setPadding(0, 0, padding * 2, DimensionUtils.dpToPixelSize(context, 12f))
            gravity = Gravity.CENTER_VERTICAL
            // The unit is raw pixels because getDimensionPixelSize has already converted the
            // dimension.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimensionPixelSize(R.dimen.text_subtitle).toFloat()
            )
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.oa_gray_27
                )
            )
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // setMargins takes left, top, right, bottom, so the title is indented 16 dp and
                // spaced 16 dp from the row above.
                setMargins(padding, padding, 0, 0)
            }
            text = restrictedRuleCategory.title
        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of this fragment
         * using the provided parameters.
         *
         * @param ooiSnippet The [OoiSnippet] that needs to be displayed.
         * @param titleId The resource identifier of the module title.
         * @return A new instance of this fragment.
         */
        @JvmStatic
        fun newInstance(ooiSnippet: OoiSnippet, titleId: Int): OoiRulesFragment {
            val args = Bundle()

            BundleUtils.put(args, "ooi_snippet", ooiSnippet)
            args.putInt("module_title_id", titleId)

            return OoiRulesFragment().apply {
                arguments = args
            }
        }
    }
}
