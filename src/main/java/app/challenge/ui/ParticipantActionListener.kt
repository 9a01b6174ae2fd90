package app.challenge.ui

import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

/** Told when a participant of a challenge leaderboard is tapped. */
interface ParticipantActionListener {
    fun onParticipantClicked(fragment: ChallengeParticipantsFragment?, item: ChallengeParticipant, author: Author)
}
