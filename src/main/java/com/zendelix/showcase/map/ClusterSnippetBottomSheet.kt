/*
 * Shows a bottom sheet that hosts a snippet list child fragment for a given set of ids, shows a
 * count once data arrives, and passes item clicks on. newInstance builds the list arguments and
 * adds portrait and landscape height limits based on the number of ids and the screen size.
 * onCreateView inflates the layout, hides the count and adds the list only when the container
 * holds none yet. onDataLoaded then reveals the count, and onItemClick passes clicks to
 * snippetListener when it is set.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.extensions.canExecuteTransaction
import app.gallery2.SnippetListFragment
import app.models.PagedResult

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment

import dialog.AppBottomSheetFragment

import java.util.Locale

import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A bottom sheet that displays a list of [OoiSnippet] snippets.
 */
class ClusterSnippetBottomSheet : AppBottomSheetFragment(), SnippetListFragment.DataLoadedListener, SnippetListFragment.OnItemClickListener {

    /**
     * Receives the clicks passed on by onItemClick; while it is null, clicks are dropped.
     */
    @BaseFragment.Delegation
    private var snippetListener: SnippetListFragment.OnItemClickListener? = null

    /**
     * Assigned in onCreateView and kept GONE there until onDataLoaded sees at least one element.
     */
    private var countView: TextView? = null

    /**
     * Counts all loaded elements, so 7 snippets put "7", formatted in the default locale, into the
     * message; an empty result leaves the count hidden.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        if (pagerData != null && pagerData.allElements.isNotEmpty()) {
            countView?.visibility = View.VISIBLE
            countView?.text = ResourceTextBuilder.createWithResource(requireContext(), R.string.msg_itemsHereN)
                .withFirst(String.format(Locale.getDefault(), "%d", pagerData.allElements.size))
                .text
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        snippetListener?.onItemClick(fragment, snippet)
    }

    /**
     * Inflates the sheet, hides the count and makes sure the container holds one snippet list,
     * which later calls onDataLoaded and onItemClick.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_cluster_map_snippet_bottom_sheet_dialog, inflater, container)
        countView = holder.findView(R.id.text_count)
        countView?.visibility = View.GONE

        // An existing child is reused, so a restored list is not replaced by a second one.
        var fragment = childFragmentManager.findFragmentById(R.id.fragment_container) as SnippetListFragment?
        if (fragment == null && canExecuteTransaction()) {
            // The list is built from this sheet's own arguments, which hold the ids, list options
            // and height limits from newInstance.
            fragment = SnippetListFragment
                .newBuilderFrom(arguments)
                .build()
            // Runs only when canExecuteTransaction allows it; otherwise the container stays empty
            // for this call.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }

        return holder.view
    }

    companion object {

        /**
         * Content height is 140 dp per id plus 96 dp and 48 dp; for 3 ids that is 564 dp, or 1128
         * px where 1 dp is 2 px.
         */
        @JvmStatic
        fun newInstance(context: Context, ids: List<String>): ClusterSnippetBottomSheet {
            val bundle = SnippetListFragment.newBuilder()
                .setIds(ids)
                .setShowSnippetTitles(true)
                .setItemsClickability(true, false)
                .buildArguments()

            // Height needed to show all items
            val maxHeightForItems = ids.size * DimensionUtils.dpToPixelSize(context, 140f) +
                DimensionUtils.dpToPixelSize(context, 96f) +
                DimensionUtils.dpToPixelSize(context, 48f)
            val displayMetrics = context.resources.displayMetrics

            // Portrait is capped at the screen height divided by 1.2: at 2400 px that is 2000, so
            // 3 ids at 1128 px keep 1128.
            bundle.putInt(
                "max_height_portrait",
                min((displayMetrics.heightPixels / 1.2f).roundToInt(), maxHeightForItems)
            )
            // Landscape is capped at the smaller screen side, e.g. 1080 of 1080 by 2400, and then
            // by the content height.
            bundle.putInt(
                "max_height_landscape",
                min(min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat().roundToInt(), maxHeightForItems)
            )

            return ClusterSnippetBottomSheet().apply {
                arguments = bundle
            }
        }
    }
}
