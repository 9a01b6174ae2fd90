/*
 * Provides a people search screen. Each non-null query typed in the search toolbar goes to
 * FollowingSuggestionViewModel. Its suggestions fill a results gallery that is added hidden and
 * shown on the first delivery, while a second gallery below lists social user recommendations. A
 * voice button starts the speech recognizer and puts the first non-blank result back into the
 * toolbar as a query. Tapping an item opens its snippet, a gallery header opens that gallery as a
 * list, and back navigation runs on the toolbar arrow or when focus is lost while resumed.
 */
package app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.occupancy.UserRecommendationsSource
import app.viewmodel.FollowingSuggestionViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.SearchToolbar

class UserSearchFragment : MapContainerFragment(),
	SnippetGalleryFragment.HeaderActionListener,
	SnippetListFragment.OnItemClickListener,
	SearchToolbar.SearchToolbarListener {
	val viewModel: FollowingSuggestionViewModel by viewModels()
	private var searchResultsFragment: SnippetGalleryFragment? = null
	private var recommendationsFragment: BaseFragment? = null
	private var searchToolbar: SearchToolbar? = null

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Any delivery, even an empty list, unhides the gallery, and an empty list then shows the
		// list's "no results" empty view. If searchResultsFragment is null, the suggestions are
		// dropped.
		viewModel.observeSuggestions().observe(lifecycleOwner) { items ->
			searchResultsFragment?.let {
				if (it.isHidden) {
					childFragmentManager.commit {
						show(it)
					}
				}
				it.setSnippets(items)
			}
		}
		// The view model's loading flag drives the toolbar's progress indicator.
		viewModel.loading.observe(lifecycleOwner) {
			searchToolbar?.setProgressVisible(it)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Only results for request code 22 that return RESULT_OK with data are handled; cancelled
		// or foreign results are ignored.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
			results?.firstOrNull()?.let {
				if (!it.isBlank()) {
					// The query is set through handler.post, so it runs on a later message-loop
					// pass instead of inside the result callback.
					handler.post { searchToolbar?.setQuery(it, true) }
				}
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		val holder = LayoutHolder.inflate(R.layout.fragment_social_following_search_module, inflater, container)
		searchToolbar = holder.findView(R.id.search_view)
		searchToolbar?.setListener(this)
		searchToolbar?.setArrowOnly(true)
		searchToolbar?.resetActionMenu()

		// "as?" yields null if the tag holds another type, which leads to a fresh gallery being
		// built.
		searchResultsFragment = childFragmentManager.findFragmentByTag(TAG_SEARCH_RESULTS_FRAGMENT) as? SnippetGalleryFragment
		// When canExecuteTransaction() is false, nothing is added and the field stays null, so
		// suggestions delivered later are ignored.
		if (searchResultsFragment == null && canExecuteTransaction()) {
			val newSnippetListFragment = SnippetListFragment.newBuilder()
				.setMode(1)
				.setNestedScrollingEnabled2(false)
				.setOrientation(1)
				.clearActionMenus()
				.setItemsClickability(true, false)
				.setSwipeToRefresh(false)
				.setEmptyViewConfiguration(
					EmptyViewConfiguration.builder()
						.setText(getString(R.string.no_results))
						.setImageResId(R.drawable.search_empty)
						.build()
				)
				.setEnableAds(false)
			val galleryFragment = SnippetGalleryFragment.newBuilder()
				.setShowButton(false)
				.setDisplay(newSnippetListFragment)
				.build()
			// The results stay hidden until the first suggestions arrive
			childFragmentManager
				.beginTransaction()
				.add(R.id.fragment_container, galleryFragment, TAG_SEARCH_RESULTS_FRAGMENT)
				.hide(galleryFragment)
				.commit()
			searchResultsFragment = galleryFragment
		}

		// The lookup casts to SnippetGalleryFragment, but the field is typed BaseFragment, which
		// onHeaderButtonClicked compares against.
		recommendationsFragment = childFragmentManager.findFragmentByTag(TAG_RECOMMENDATIONS_FRAGMENT) as? SnippetGalleryFragment
		if (recommendationsFragment == null && canExecuteTransaction()) {
			val recommendationsFragmentBuilder = SnippetGalleryFragment.newBuilder()
				.setShowButton(false)
				.setLargePadding(true)
				.setTitle(getString(R.string.feedfollow_suggested_following_heading))
				.setAutoHideIfEmpty(true)
			val recommendationsListFragment = SnippetListFragment.newBuilder()
				.setBackgroundColor(R.color.oa_gray_background)
				.setMode(1)
				.setMaxVisibleItems(10)
				.setNestedScrollingEnabled2(false)
				.setOrientation(1)
				.clearActionMenus()
				.setItemsClickability(true, false)
				.setSwipeToRefresh(false)
				.setEnableAds(false)
			// The recommendations data source is built for the SOCIAL type and marked loaded and
			// disabled before it is attached to the list.
			UserRecommendationsSource(
				UserRecommendationsQuery.builder()
					.type(UserRecommendationsQuery.Type.SOCIAL)
					.build()
			).apply {
				setLoaded(true)
				isDisabled = true
			}.let(recommendationsListFragment::setDataSource)
			recommendationsFragment = recommendationsFragmentBuilder
				.setDisplay(recommendationsListFragment)
				.build()
			childFragmentManager.commit {
				add(R.id.fragment_container_recommendations, recommendationsFragment!!, TAG_RECOMMENDATIONS_FRAGMENT)
			}
		}
		// Only the search results container, not the recommendations container, is flagged through
		// markInsetsDirty.
		markInsetsDirty(holder.findView(R.id.fragment_container))
		return holder.view
	}

	/**
	 * Returning false reports that no toolbar menu item is handled here.
	 */
	override fun onMenuItemClick(menuItem: MenuItem): Boolean {
		return false
	}

	override fun onCollapsedChanged(collapsed: Boolean) {}

	fun startVoiceSearch() {
		val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
			putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
			putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
			// Only one recognition result is requested, matching the firstOrNull read in
			// onActivityResult.
			putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
		}
		startActivityForResult(intent, SPEECH_REQUEST_CODE)
	}

	override fun onQueryChanged(query: String?) {
		// A null query is ignored, while every other change, including an empty string, starts a
		// new search.
		query?.let(viewModel::search)
	}

	override fun onQuerySubmitted(query: String?) {}

	override fun onAdditionalClicked() {
		startVoiceSearch()
	}

	override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
		// The title is picked by comparing against the recommendations gallery: a header click
		// there gives R.string.userRecommendations, and a click on the search results gallery
		// gives R.string.results.
		val titleResId: Int = when (fragment) {
			recommendationsFragment -> R.string.userRecommendations
			else -> R.string.results
		}

		Navigator.openFragment(
			this,
			fragment,
			arrayOf(MapListDestination.ViewType.LIST),
			1,
			getString(titleResId)
		)
	}

	override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
		Navigator.openSnippet(fragment, snippet)
	}

	override fun onLargeButtonClicked(fragment: SnippetGalleryFragment?) {}

	override fun onNavigationClicked() {
		handleNavigationBack()
	}

	override fun onFocusGained() {}

	override fun onFocusLost() {
		// Requiring isResumed keeps focus changes during pause or teardown from triggering back
		// navigation.
		if (isResumed) {
			handleNavigationBack()
		}
	}

	companion object {
		const val TAG_SEARCH_RESULTS_FRAGMENT = "search_results_fragment"
		const val TAG_RECOMMENDATIONS_FRAGMENT = "recommendations_fragment"
		/**
		 * Must match the request code checked in onActivityResult, or voice results are dropped.
		 */
		const val SPEECH_REQUEST_CODE = 22

		@JvmStatic
		fun newInstance(): UserSearchFragment {
			return UserSearchFragment().apply {
				arguments = Bundle().apply {
					putInt("module_title_id", R.string.pelvanix_people_picker_empty_search)
				}
			}
		}
	}
}
