/*
 * Shows the challenges from ChallengesViewModel2 as one vertical snippet list, ordered as open
 * challenges, then completed ones, then finished ones. onCreate gets the view model and the text
 * formatter, onCreateView sets up the toolbar, pull-to-refresh and loading view, and
 * onActivityCreated starts observing the challenge stream once the view exists. Each emission goes
 * to showChallenges, which sorts and merges challenge ids and replaces the child gallery fragment.
 * The commit callback then clears both loading indicators. Pull-to-refresh and the reload button
 * ask the view model for data, and new data returns through the same observer.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.LayoutHolder
import app.challenge.ui.ChallengeTextFormatter
import app.display.DimensionUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.units.format.FormatterFactory
import app.viewmodel.ChallengesViewModel2
import app.extensions.canExecuteTransaction
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Fragment to display the user's challenges
 */
class MyChallengesFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance and its data
     * survive configuration changes.
     */
    private lateinit var viewModel: ChallengesViewModel2

    private lateinit var formatter: FormatterFactory
    private lateinit var challengeTextFormatter: ChallengeTextFormatter

    /**
     * Both views are set in onCreateView and used only through safe calls, so callbacks that run
     * without a view do nothing.
     */
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    // <editor-fold defaultstate="collapsed" desc="Fragment Lifecycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ChallengesViewModel2::class.java)
        formatter = FormatterFactory.create(requireContext())
        // Created here so it exists before the observer registered in onActivityCreated can call
        // showChallenges.
        challengeTextFormatter = ChallengeTextFormatter(requireContext())

        // Tracks the screen only on first creation, not when the fragment is restored from saved
        // state.
        if (savedInstanceState == null) {
            Analytics2.trackScreen(Analytics2.Feature2.MY_CHALLENGES)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_my_challenges_module, inflater, container)

        val toolBar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolBar)
        toolBar?.inflateMenu(R.menu.challenges_menu)
        // Hides the menu entry for this same screen, which leaves the all-challenges entry as the
        // usable item.
        toolBar?.menu?.findItem(R.id.my_challenge_menu)?.isVisible = false
        toolBar?.setOnMenuItemClickListener { onMenuItemSelected(it) }

        swipeRefreshLayout = holder.findView(R.id.swipe_refresh_layout)

        // The user must pull 180 dp, converted to pixels for the current screen density, before a
        // refresh starts.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }

        loadingStateView = holder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }
        // Starts busy. Only resetLoadingState, run after a list commit, sets it back to idle.
        loadingStateView?.state = LoadingStateView.State.BUSY
        return holder.view.apply { markInsetsDirty(this) }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Only the all-challenges item is handled and reports true. Any other id returns false, so
        // the click is not consumed.
        return when (item.itemId) {
            R.id.all_challenge_menu -> {
                Analytics2.trackAllChallengesOpened()
                delegate.openFragmentWithTransitions(ChallengesFragment.newInstance(), null)
                true
            }
            else -> false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to the view lifecycle, so the observer is removed with the view. Null entries are
        // dropped before the list is built.
        viewModel.challenges.observe(viewLifecycleOwner) { showChallenges(it?.filterNotNull()) }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Refresh Controls">
    private fun resetLoadingState() {
        loadingStateView?.state = LoadingStateView.State.IDLE
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * The swipe spinner stays on until the next successful commit in showChallenges calls
     * resetLoadingState.
     */
    private fun onRefresh() {
        viewModel.forceRefresh()
    }

    private fun onReloadClicked(view: View) {
        viewModel.refresh()
        loadingStateView?.state = LoadingStateView.State.BUSY
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="List building">
    private fun buildListConfig(challengesIdList: List<String>): SnippetListFragment.Builder {
        // This builds the full list configuration, with its empty view; the ids are shown in
        // the order given.
        return SnippetListFragment.newBuilder()
            .setIds(challengesIdList)
            .setMode(1)
            .setSwipeToRefresh(false)
            .setNestedScrollingEnabled2(false)
            .setItemsClickability(true, false)
            .setEnableAds(false)
            .setOrientation(RecyclerView.VERTICAL)
            .setEmptyViewConfiguration(EmptyViewConfiguration.builder()
                .image(R.drawable.ic_challenges_empty)
                .showButton(false)
                .title(requireContext().getString(R.string.challenges_empty_title))
                .build())
    }

    private fun showChallenges(myChallenges: List<OoiDetailed>?) {
        // Skips the whole rebuild when canExecuteTransaction reports false.
        if (!this.canExecuteTransaction()) {
            return
        }

        val transaction = childFragmentManager.beginTransaction()

        // Running challenges below 100 %, highest completion first
        val myOpenChallenges = myChallenges
            ?.filter {
                // Every item is cast to Challenge, so any other OoiDetailed type would throw
                // ClassCastException here.
                val challenge = it as Challenge
                // A null percent counts as 100 and is excluded. A percent of 99.9 truncates to 99
                // and is kept, while exactly 100 is dropped.
                challenge.isRunning && (challengeTextFormatter.getCompletionPercent(challenge, challenge.challengeParticipant)?.toInt() ?: 100) < 100
            }
            ?.sortedWith(Comparator<OoiDetailed> { challenge1, challenge2 ->
                val second = challenge2 as Challenge
                // Arguments go to compareValues as (second, first), which gives descending order.
                // For example, 80 % sorts before 30 %, and null values, which compareValues ranks
                // lowest, go to the end.
                val first = challenge1 as Challenge
                compareValues(
                    challengeTextFormatter.getCompletionPercent(second, second.challengeParticipant),
                    challengeTextFormatter.getCompletionPercent(first, first.challengeParticipant)
                )
            })
            ?.mapNotNull { it.id }

        // Completed challenges, most recently completed first
        val completedChallenge = myChallenges
            ?.filter { challengeTextFormatter.isCompleted(it as Challenge) }
            ?.sortedWith(Comparator<OoiDetailed> { challenge1, challenge2 ->
                compareValues(
                    (challenge2 as Challenge).challengeParticipant?.completedDateTime,
                    (challenge1 as Challenge).challengeParticipant?.completedDateTime
                )
            })
            ?.mapNotNull { it.id }

        // Finished challenges, latest end date first
        val allFinishedChallenges = myChallenges
            ?.filter { (it as Challenge).isFinished }
            ?.sortedWith(Comparator<OoiDetailed> { challenge1, challenge2 ->
                compareValues((challenge2 as Challenge).endDateTime, (challenge1 as Challenge).endDateTime)
            })
            ?.mapNotNull { it.id }

        // Merge all categories
        val challengesIdList = (myOpenChallenges ?: emptyList())
            .plus(completedChallenge ?: emptyList())
            .plus(allFinishedChallenges ?: emptyList())


        // The three id lists are concatenated in the order open, completed, finished, with no
        // de-duplication. The result replaces whatever list fragment the container held, under
        // FRAGMENT_TAG.
        transaction.replace(R.id.my_challenges_container,
            SnippetGalleryFragment.newBuilder()
                .setDisplay(buildListConfig(challengesIdList))
                .build(),
                FRAGMENT_TAG)
        // Runs only once the transaction has actually executed, so the loading indicators clear
        // when the new list is in place.
        transaction.runOnCommit { resetLoadingState() }

        // Checked again just before commit. If it fails, the transaction is dropped and the
        // indicators keep their current state.
        if (this.canExecuteTransaction()) {
            transaction.commit()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="SnippetListFragment.OnItemClickListener">
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Opening the tapped snippet is passed to Navigator, with the list fragment as the source.
        Navigator.openSnippet(fragment, snippet)
    }
    // </editor-fold>

    companion object {
        private const val FRAGMENT_TAG = "my_challenges_fragment"

        @JvmStatic
        fun newInstance(): MyChallengesFragment {
            // Arguments go in a Bundle rather than a constructor, so they survive when the
            // framework recreates the fragment with its no-argument constructor.
            val args = Bundle()
            // Stores a string resource id, not the text, under the module_title_id key.
            args.putInt("module_title_id", R.string.challenges_title_mychallenges)
            val fragment = MyChallengesFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
