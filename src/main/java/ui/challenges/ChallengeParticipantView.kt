/*
 * A row view that shows one challenge participant's leaderboard position, author name, circular
 * profile image and formatted progress. The setters only store their values. bindParticipant reads
 * showActions when it runs, so setShowActions must come first. The click listeners are read when a
 * click happens. getSharedElements offers the profile image for a shared-element transition once a
 * row with an author is bound.
 */
package ui.challenges

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import app.action2.DetailCallback
import app.action2.OoiAction
import app.challenge.ui.ChallengeTextFormatter
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import transitions.ImageUrls

/**
 * Shows a challenge participant as a row
 */
class ChallengeParticipantView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ImageUrls.SharedElementProvider {
  private val positionView: TextView
  private val profileImageView: ImageView
  private val nameView: TextView
  private val progressView: TextView
  private val dividerView: LinearLayout
  private val spacerView: Space

  private var itemClickListener: OnClickListener? = null
  private var challengeListener: DetailCallback? = null
  private var showActions: Boolean = false

  init {
    // Inflating with this as root adds the layout's children to this view, so the lookups below
    // find them.
    val root = inflate(getContext(), R.layout.list_item_challenges_participant, this)

    positionView = root.findViewById(R.id.participant_position)
    profileImageView = root.findViewById(R.id.participant_profile_image)
    nameView = root.findViewById(R.id.participant_name)
    progressView = root.findViewById(R.id.participant_progress)
    dividerView = root.findViewById(R.id.three_dots_divider)
    spacerView = root.findViewById(com.huawei.wearengine.R.id.spacer)
    isClickable = true
    // Full parent width, height wrapping the content.
    layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT)
  }

  /**
   * Every field is reset before filling, so a reused row keeps no name, image or transition name
   * from an earlier participant.
   */
  fun bindParticipant(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: ChallengeParticipant) {
    if (showActions) {
      dividerView.visibility = VISIBLE
      spacerView.visibility = VISIBLE

      // Tapping the dots divider reports OPEN_CHALLENGES_LEADERBOARD through challengeListener;
      // with no listener set, nothing happens.
      dividerView.setOnClickListener {
        challengeListener?.onResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD)
      }
    } else {
      dividerView.visibility = GONE
      spacerView.visibility = GONE
    }
    positionView.text = detailed.leaderboardPosition.toString()

    nameView.text = ""
    glideRequests.clear(profileImageView)
    ViewCompat.setTransitionName(profileImageView, null)
    profileImageView.setImageResource(R.drawable.user_profile_image_default)

    detailed.meta?.author?.let { author ->
      val profileImageId = detailed.meta?.author?.profileImageId ?: "user_default"
      // Combining the image id with the participant id keeps names distinct when the same image
      // appears in several rows.
      ViewCompat.setTransitionName(profileImageView, ImageUrls.transitionName(profileImageId, detailed.id))
      glideRequests
          .load(OAImage.builder(author.profileImageId).smallSquare().build())
          .priority(Priority.LOW)
          .placeholder(R.drawable.user_profile_image_default)
          .error(R.drawable.user_profile_image_default)
          .transition(DrawableTransitionOptions.withCrossFade())
          .circleCrop()
          .into(profileImageView)
      nameView.text = author.name
    }

    val progressString = ChallengeTextFormatter(context).formatProgress(detailed.progress)
    progressView.text = progressString

    // The listener is looked up at click time, so a listener set after binding still takes effect.
    setOnClickListener {
      itemClickListener?.onClick(it)
    }
  }

  fun setItemClickListener(itemClickListener: OnClickListener?) {
    this.itemClickListener = itemClickListener
  }

  fun setChallengeListener(challengeListener: DetailCallback?) {
    this.challengeListener = challengeListener
  }

  fun setShowActions(showActions: Boolean) {
    this.showActions = showActions
  }

  override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
    val elements = mutableListOf<Pair<View, String>>()
    // With no author the transition name stays null, so an empty list is returned.
    ViewCompat.getTransitionName(profileImageView)?.let { elements.add(Pair(profileImageView as View, it)) }
    return elements
  }

}
