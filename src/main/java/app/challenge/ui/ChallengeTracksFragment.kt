/*
 * Shows the tracks a participant entered in a challenge as two lists, qualified and disqualified,
 * each a SnippetGalleryFragment in its own container. onCreate reads the challenge id and creates
 * the view model, and onActivityCreated then starts observing the challenge. Every emitted value,
 * null included, goes through onChanged to showTracks, which rebuilds both galleries in one child
 * transaction. Header, large-button and item clicks from the child fragments come back here and
 * become Navigator calls. The large button of the disqualified list navigates to a separate
 * disqualified-tracks target instead of opening the gallery.
 */
package app.challenge.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.units.format.FormatterFactory
import app.viewmodel.ChallengeViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.MapContainerFragment

class ChallengeTracksFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener,
    SnippetGalleryFragment.HeaderActionListener, Observer<Challenge?> {

    /**
     * Comes from the "ooi_id" argument in onCreate and selects the challenge that the view model
     * is asked for.
     */
    private lateinit var challengeId: String

    private lateinit var viewModel: ChallengeViewModel
    private lateinit var formatter: FormatterFactory
    private lateinit var challengeTextFormatter: ChallengeTextFormatter

    /**
     * Nullable because it exists only once onCreateView has run; showTracks shows it only when
     * there are disqualified tracks.
     */
    private var divider: DividerView? = null

    /**
     * @return the list configuration for the given track ids
     */
    private fun buildTrackList(trackIds: List<String>): SnippetListFragment.Builder {
        // Both galleries share this setup: no swipe refresh or nested scrolling, no ads, vertical
        // layout and at most 25 visible rows.
        return SnippetListFragment.newBuilder()
            .setIds(trackIds)
            .setSwipeToRefresh(false)
            .setNestedScrollingEnabled2(false)
            .setItemsClickability(true, false)
            .setEnableAds(false)
            .setMaxVisibleItems(25)
            .setOrientation(LinearLayout.VERTICAL)
    }

    override fun onChanged(challenge: Challenge?) {
        showTracks(challenge)
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment?) {
        if (fragment != null) {
            Navigator.openFragment(this, fragment)
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment?) {
        // The tag is the one showTracks gives the disqualified gallery, so only that list takes
        // this branch.
        if (fragment?.tag == "disqualified_tracks_fragment") {
            Navigator.navigate(
                this, ActionRequest.Config(
                    Navigator.NavigationTarget.CHALLENGES_DISQUALIFIED_TRACKS, ActionRequest.Action.CLOSE
                )
            )
        } else if (fragment != null) {
            Navigator.openFragment(this, fragment)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate, which has already set the challengeId and viewModel that this call
        // needs.
        viewModel.getChallenge(challengeId).observe(lifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val oid = arguments?.getString("ooi_id")
        requireNotNull(oid) { "Must not be started without ooiId argument" }
        challengeId = oid

        viewModel = ViewModelProvider(this).get(ChallengeViewModel::class.java)

        formatter = FormatterFactory.createWithUnits(requireContext())
        challengeTextFormatter = ChallengeTextFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        divider = holder.findView(R.id.divider)

        val tracksContainer = holder.findView<LinearLayout>(R.id.challenge_track_content_container)

        markInsetsDirty(tracksContainer)

        return holder.view
    }

    private fun showTracks(
        challenge: Challenge?
    ) {
        // Both replacements go into this single transaction, so the two lists change in one
        // commit.
        val transaction = childFragmentManager
            .beginTransaction()

        // setAutoHideIfEmpty lets this gallery hide itself when the participant has no added
        // tracks.
        val addedTracksBuilder = SnippetGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setLargePadding(true)
            .setShowButton(true)
            .setDisplay(
                buildTrackList(
                    CollectionUtils.asIdList(
                        challenge?.challengeParticipant?.addedTracks?.toList()
                    )
                )
            )

        // Replacing by container id swaps out the gallery from the previous update instead of
        // stacking a new one on top.
        transaction.replace(
            R.id.challenge_qualified_tracks_container,
            addedTracksBuilder.build(),
            "qualified_tracks_fragment"
        )

        // hide disqualified tracks separator if list is empty
        challenge?.challengeParticipant?.invalidTracks?.let {
            // Runs only when invalidTracks is non-null. For example, 3 invalid tracks make the
            // divider VISIBLE and 0 make it GONE; a null challenge or participant leaves its
            // visibility unchanged.
            divider?.visibility = if (it.size > 0) View.VISIBLE else View.GONE
        }

        val disqualifiedTracksBuilder = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.challenges_otherRejectedTracks))
            .setShowAllButtonTextResId(R.string.help_title)
            .setShowButton(true)
            .setAutoHideIfEmpty(true)
            .setLargePadding(true)
            .setLargeButtonTextResId(R.string.seeAll)
            .setDisplay(
                buildTrackList(
                    CollectionUtils.asIdList(
                        challenge?.challengeParticipant?.invalidTracks?.toList()
                    )
                )
            )

        transaction.replace(
            R.id.my_challenges_disqualified_tracks_container,
            disqualifiedTracksBuilder.build(),
            "disqualified_tracks_fragment"
        )



        // When no transaction can run, the built transaction is dropped and the lists stay as they
        // were until a later update commits.
        if (canExecuteTransaction()) {
            transaction.commit()
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksFragment {
            // newInstance is how the "ooi_id" argument required by onCreate gets supplied.
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.challenges_tracks)
            bundle.putString("ooi_id", ooiId)

            val fragment = ChallengeTracksFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
