/*
 * Builds a spacer view from a RecyclerConfig that newInstance stores in the fragment arguments.
 * onCreateView creates a FrameLayout whose size along one axis is the config's spacing in dp. It
 * optionally adds a coloured line whose thickness is spanCount dp, with margins from topPadding
 * and placement from gravity. bottomPadding == 1 lays everything out vertically; any other value
 * lays it out horizontally.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.RecyclerConfig

class DividerFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without arguments or without the config key, no view is created.
        return if (!(arguments != null && arguments?.containsKey(KEY_DIVIDER_CONFIGURATION) == true)
        ) {
            null
        } else {
            val args = arguments
            // A null config also results in no view.
            val divider: RecyclerConfig? = args?.getParcelable(KEY_DIVIDER_CONFIGURATION)
            return if (divider != null) {
                val layout = FrameLayout(requireContext())

                // bottomPadding == 1 makes the spacer spacing dp wide and as tall as its parent.
                // Any other value makes it as wide as its parent and spacing dp tall.
                if (divider.bottomPadding == 1) {
                    layout.layoutParams = ViewGroup.LayoutParams(
                        DimensionUtils.dpToPixelSize(requireContext(), divider.spacing),
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                } else {
                    layout.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToPixelSize(
                            requireContext(),
                            divider.spacing
                        )
                    )
                }
                // The line is added only when isShowDivider is set; otherwise the layout is an
                // empty spacer.
                if (divider.isShowDivider) {
                    val view = View(context)
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            requireContext(),
                            divider.dividerColor
                        )
                    )
                    // The line is spanCount dp thick on the same axis as the spacing. A positive
                    // topPadding insets both of its ends by that many dp. For example, a
                    // horizontal spacer with spanCount 1 and topPadding 16 gets a 1 dp line with
                    // 16 dp left and right margins.
                    val viewItemLayoutParams =
                        if (divider.bottomPadding == 1) {
                            FrameLayout.LayoutParams(
                                DimensionUtils.dpToPixelSize(
                                    requireContext(),
                                    divider.spanCount
                                ), ViewGroup.LayoutParams.MATCH_PARENT
                            ).apply {
                                if (divider.topPadding > 0) {
                                    topMargin = DimensionUtils.dpToPixelSize(
                                        requireContext(),
                                        divider.topPadding
                                    )
                                    bottomMargin = DimensionUtils.dpToPixelSize(
                                        requireContext(),
                                        divider.topPadding
                                    )
                                }
                            }
                        } else {
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                DimensionUtils.dpToPixelSize(
                                    requireContext(),
                                    divider.spanCount
                                )
                            ).apply {
                                if (divider.topPadding > 0) {
                                    leftMargin = DimensionUtils.dpToPixelSize(
                                        requireContext(),
                                        divider.topPadding
                                    )
                                    rightMargin = DimensionUtils.dpToPixelSize(
                                        requireContext(),
                                        divider.topPadding
                                    )
                                }
                            }
                        }
                    // Gravity places the line inside the spacer, since the spacer is usually
                    // thicker than the line.
                    viewItemLayoutParams.gravity = divider.gravity
                    layout.addView(view, viewItemLayoutParams)
                }
                layout
            } else null

        }
    }

    companion object {
        private const val KEY_DIVIDER_CONFIGURATION = "divider_configuration"

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @return A new instance of fragment DividerFragment.
         */
        @JvmStatic
        fun newInstance(
            dividerConfiguration: RecyclerConfig
        ): DividerFragment {
            // The config is stored under the private key that onCreateView reads, so only
            // fragments created through this method produce a view.
            val args = Bundle().apply {
                putParcelable(KEY_DIVIDER_CONFIGURATION, dividerConfiguration)
            }
            return DividerFragment().apply {
                arguments = args
            }
        }
    }
}
