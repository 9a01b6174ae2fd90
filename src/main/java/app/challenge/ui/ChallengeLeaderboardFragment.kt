/*
 * Hosts a challenge leaderboard as a map-container module. onCreate reads the challenge id from
 * the "ooi_id" argument, and onCreateView inflates a container layout with a toolbar and places a
 * participants list there as a child fragment. Participant clicks open the author through
 * Navigator. newInstance builds the argument bundle that onCreate requires, which also carries the
 * title resource under "module_title_id".
 */
package app.challenge.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.menu.Navigator
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Shows the leaderboard of a challenge, using a [ChallengeParticipantsFragment] with preview=false.
 */
class ChallengeLeaderboardFragment : MapContainerFragment(), ParticipantActionListener {

    /**
     * Set in onCreate from the "ooi_id" argument, so it must not be read before onCreate has run.
     */
    private lateinit var challengeId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val oid = arguments?.getString("ooi_id")
        // Throws IllegalArgumentException when the fragment was created without the id, for
        // example by the constructor instead of newInstance.
        requireNotNull(oid) { "Must not be started without ooiId argument" }
        challengeId = oid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The tag lookup means a recreated view does not add a second list when the child fragment
        // manager already holds one. The whole step is skipped when canExecuteTransaction returns
        // false.
        if (canExecuteTransaction() && childFragmentManager.findFragmentByTag("challenge_leaderboard_fragment") == null) {
            val participantsFragment = ChallengeParticipantsFragment().newBuilder()
                .withOoiId(challengeId)
                .withPreview(false)
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, participantsFragment, "challenge_leaderboard_fragment")
                .commit()
        }

        markInsetsDirty(holder.view)

        return holder.view
    }

    override fun onParticipantClicked(fragment: ChallengeParticipantsFragment?, item: ChallengeParticipant, author: Author) {
        Navigator.openAuthor(this, author)
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeLeaderboardFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.challenge_leaderboard)
            bundle.putString("ooi_id", ooiId)

            val fragment = ChallengeLeaderboardFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
