/*
 * Lists a user's completed achievements grouped by the year each was achieved, with a year header
 * row before each group. In onCreate a "user_id" argument is required. The user comes either from
 * the shared UserViewModel2 (own profile, the default) or from UserProfileViewModel.loadUser with
 * that id. Each emitted user is grouped in showAchievements, and the map is handed to
 * ChallengesCompletedAdapter. The adapter flattens the map into a mixed list of String headers and
 * Achievement rows and picks the row type by each item's runtime class.
 */
package app.challenge.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.RecyclerConfig
import app.adapters.DividerDecoration
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import app.viewmodel.UserProfileViewModel
import app.viewmodel.UserViewModel2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChallengesCompletedListFragment : MapContainerFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: ChallengesCompletedAdapter? = null

    private var viewModel: UserProfileViewModel? = null

    /**
     * A null user leaves the current list as is. groupBy keeps keys in the order they are first
     * seen and keeps the original order inside each group. For example, achievements from 2021,
     * 2020 and 2021 become {"2021": [a, c], "2020": [b]}, which renders as 2021, a, c, 2020, b.
     * The year text uses the default locale and time zone applied to the parsed millis.
     */
    private fun showAchievements(user: User?) {
        if (user == null) return
        val achievements = user.achievements
        // Groups the achievements by the calendar year in which they were achieved
        val groupedAchievements = achievements.groupBy {
            val dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()
            val datetime = dateFormatter.parseDate(it.achievedAt)
            SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(datetime.millis))
        }
        adapter?.updateAchievements(groupedAchievements)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        // The id is required even in own-profile mode, where it is not otherwise read.
        val userId = if (arguments != null) arguments.getString("user_id") else null
        if (userId == null) {
            throw RuntimeException("Cant be started without id argument")
        }
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_challenges_completed_list, inflater, container)
        val toolbar: Toolbar = layoutHolder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        adapter = ChallengesCompletedAdapter(requireContext())

        recyclerView = layoutHolder.findView(R.id.recycler_view)
        recyclerView?.addItemDecoration(
            DividerDecoration(requireContext(), RecyclerConfig.newBuilder()
                .setTopPadding(32)
                .setFullWidth(true).build())
        )
        val p16 = DimensionUtils.dpToPixelSize(requireContext(), 16F)
        recyclerView?.setPadding(0, p16, 0, p16)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        // The flag defaults to true, and "!= false" also sends missing arguments down this branch,
        // so only an explicit false loads another user by id.
        if (arguments?.getBoolean(ARG_OWN_PROFILE_REF_TAG, true) != false) {
            UserViewModel2.getUserFromFragment(this)
                .observe(viewLifecycleOwner) { user -> showAchievements(user) }
        } else {
            // Observing with viewLifecycleOwner stops updates once this view is destroyed; with no
            // id, nothing is observed and the list stays empty.
            arguments?.getString("user_id")?.let {
                viewModel?.loadUser(it)?.observe(viewLifecycleOwner) { user -> showAchievements(user) }
            }
        }

        markInsetsDirty(layoutHolder.view)
        return layoutHolder.view
    }

    /**
     * Renders the year-to-achievements map as one flat list in which String items are headers and
     * Achievement items are rows.
     */
    class ChallengesCompletedAdapter(context: Context) : RecyclerView.Adapter<ChallengesCompletedAdapter.ViewHolder>() {

        private val glide: GlideRequests = OAGlide.with(context)

        /**
         * Holds only String or Achievement values, which getItemViewType and onBindViewHolder rely
         * on.
         */
        private var items: List<Any> = listOf()

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Any item that is neither String nor Achievement throws here.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is String -> VIEW_TYPE_HEADER
                is Achievement -> VIEW_TYPE_ACHIEVEMENT
                else -> throw ClassCastException("Unknown viewType")
            }
        }

        /**
         * The casts hold because onCreateViewHolder creates a HeaderView or an AchievementsView
         * for the matching type.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.itemViewType) {
                VIEW_TYPE_HEADER -> {
                    val itemView = (holder.itemView as HeaderView)
                    val item = items[position] as String
                    itemView.setTitle(item)
                }
                VIEW_TYPE_ACHIEVEMENT -> {
                    val itemView = (holder.itemView as AchievementsView)
                    val item = items[position] as Achievement
                    itemView.bind(glide, item)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                VIEW_TYPE_HEADER -> {
                    val itemView = HeaderView(parent.context)
                    ViewHolder(itemView)
                }
                VIEW_TYPE_ACHIEVEMENT -> {
                    val itemView = AchievementsView(parent.context)
                    ViewHolder(itemView)
                }
                else -> throw ClassCastException("Unknown viewType")
            }
        }

        /**
         * Replaces the whole list in the map's iteration order. An empty map gives an empty list,
         * and notifyDataSetChanged rebinds every row.
         */
        fun updateAchievements(achievements: Map<String, List<Achievement>>) {
            items = mutableListOf<Any>().apply {
                achievements.forEach { entry ->
                    add(entry.key)
                    addAll(entry.value)
                }
            }
            notifyDataSetChanged()
        }

        /**
         * Header row with a white background and an 18sp medium title, padded 16dp horizontally
         * and not vertically.
         */
        class HeaderView(context: Context) : LinearLayout(context) {

            var titleView: TextView

            fun setTitle(title: String) {
                titleView.text = title
            }

            init {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
                titleView = TextView(context)
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.oa_black))
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                titleView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                val p16 = DimensionUtils.dpToPixelSize(titleView.context, 16F)
                titleView.setPadding(p16, 0, p16, 0)
                this.addView(titleView)
            }
        }

        /**
         * Inflating with attachToRoot true returns this view itself, so the lookups below search
         * the inflated children inside it.
         */
        class AchievementsView(context: Context) : LinearLayout(context) {

            var badgeView: ImageView
            var title: TextView
            var completedDate: TextView

            init {
                val view = LayoutInflater.from(context).inflate(R.layout.list_item_challenges_badges, this, true)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                badgeView = view.findViewById(R.id.badge_image)
                title = view.findViewById(R.id.challenge_name)
                completedDate = view.findViewById(R.id.completed_date)
            }

            /**
             * The achieved-at string is parsed through the app's date formatter and shown in the
             * default locale's LONG date style. An image load shows the default badge as both
             * placeholder and error, and crops the result to a circle.
             */
            fun bind(glideRequests: GlideRequests, achievement: Achievement) {
                title.text = achievement.title
                val dateFormatter = FormatterFactory.create(context).createDateFormatter()
                val datetime = dateFormatter.parseDate(achievement.achievedAt)
                completedDate.text = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(Date(datetime.millis))
                // When the achievement has no image, any pending load is cleared and the default
                // badge is shown.
                val first = achievement.achievement.images.firstOrNull()
                if (first != null) {
                    glideRequests.load(OAImage.builder(first).build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)
                        .circleCrop()
                        .into(badgeView)
                } else {
                    glideRequests.clear(badgeView)
                    badgeView.setImageResource(R.drawable.ic_badge_default)
                }
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }

        /**
         * Two distinct values that select the header or achievement row type.
         */
        companion object {
            private const val VIEW_TYPE_HEADER = 110
            private const val VIEW_TYPE_ACHIEVEMENT = 111
        }
    }

    companion object {

        private const val ARG_OWN_PROFILE_REF_TAG = "arg_own_profile_ref_tag"

        /**
         * Stores the title resource, the user id and the own-profile flag, which defaults to true.
         * A null userId is accepted here but makes onCreate throw.
         */
        @JvmStatic
        fun newInstance(
            userId: String?,
            ownProfile: Boolean = true
        ): ChallengesCompletedListFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.community_achievements)
            bundle.putString("user_id", userId)
            bundle.putBoolean(ARG_OWN_PROFILE_REF_TAG, ownProfile)
            return ChallengesCompletedListFragment().apply {
                arguments = bundle
            }
        }

    }
}
