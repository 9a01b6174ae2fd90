/*
 * Shows a feed full-screen below a toolbar by wrapping a child FeedFragment. onCreate must run
 * before onCreateView, because it reads the required FeedDataSource from the arguments into
 * dataSource. onCreateView then inflates the container layout, sets up the toolbar and, on first
 * creation, puts the configured FeedFragment into the container under the tag "feed_fragment".
 * newInstance packs the data source and a title resource id into the argument Bundle.
 */
package app.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.showcase.framework.MapContainerFragment
import app.feed2.FeedDataSource
import app.feed2.SocialFeedSource
import app.extensions.canExecuteTransaction

class FeedContainerFragment : MapContainerFragment() {

    private lateinit var dataSource: FeedDataSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalArgumentException with this message when there are no arguments or no data
        // source under the key, so instances should come from newInstance.
        requireNotNull(arguments?.getParcelable<FeedDataSource>(ARG_DATA_SOURCE)) {
            "Must not be started without dataSource argument"
        }.let {
            dataSource = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_container_module,
            inflater,
            container
        )

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The tag lookup keeps a recreated view from adding a second child, since the child
        // manager already holds the earlier one.
        if (canExecuteTransaction() &&
            childFragmentManager.findFragmentByTag("feed_fragment") == null
        ) {
            // True only for a SocialFeedSource whose query type is NOTIFICATIONS; any other source
            // gives false, which turns the different item colour on.
            val notificationFeed =
                (dataSource as? SocialFeedSource)?.query?.type == SocialFeedQuery.Type.NOTIFICATIONS

            val child = FeedFragment.newBuilder()
                .dataSource(dataSource)
                .useDifferentColorForNotificationFeedItems(!notificationFeed)
                .emptyViewConfiguration(FeedFragment.createEmptyViewConfiguration(requireContext(), dataSource))
                .nestedScrollingEnabled(true)
                .swipeToRefresh(true)
                .build()

            // The child is stored under the same tag that the check above looks up.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, child, "feed_fragment")
                .commit()
        }

        markInsetsDirty(holder.view)

        return holder.view
    }

    companion object {

        private const val ARG_DATA_SOURCE = "feed_item_data_source"
        private const val ARG_TITLE_ID = "module_title_id"

        @JvmStatic
        fun newInstance(dataSource: FeedDataSource, titleId: Int): FeedContainerFragment {
            val arguments = Bundle()
            arguments.putParcelable(ARG_DATA_SOURCE, dataSource)
            arguments.putInt(ARG_TITLE_ID, titleId)

            return FeedContainerFragment().apply { this.arguments = arguments }
        }
    }
}
