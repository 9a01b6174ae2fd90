/*
 * Publishes profile banners for the signed-in user, with the session token added to their button
 * links. The view model merges two sources: a user change either triggers a fresh banner load or
 * clears the list, and every list the banner source emits becomes the view model's own value.
 */
package app.live

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.verbose.User

class ProfileBannersViewModel(application: Application) : CompositeLiveData<List<ProfileBanner>?>(application) {

    val userSource: UserProfileLoader = UserProfileLoader.getInstance(application)
    val bannersSource: ProfileBannersLiveData = ProfileBannersLiveData(application)

    init {
        addSource(userSource) { user ->
            handleUserChange(this@ProfileBannersViewModel, user)
        }

        addSource(bannersSource) { banners ->
            publishBanners(this@ProfileBannersViewModel, banners)
        }
    }

    class ProfileBannersLiveData(application: Application) : BroadcastLiveData<List<ProfileBanner>?>(application) {

        override fun refreshData() {
            loadBanners(null)
        }

        /**
         * Called on a user change; it requests an UPDATE policy with maxStale -1, while
         * refreshData passes no caching options at all.
         */
        override fun refresh() {
            loadBanners(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build())
        }

        fun loadBanners(cachingOptions: CachingOptions?) {
            oax.communityX()
                .incentives()
                .profileBanners("3.17.17", cachingOptions)
                .async { banners ->
                    addTokenToBanners(this@ProfileBannersLiveData, banners)
                }
        }

        companion object {
            /**
             * Add the session token to each banner's button URL
             */
            private fun addTokenToBanners(liveData: ProfileBannersLiveData, banners: List<ProfileBanner>?) {
                // A null result is treated as an empty list, so every value this method publishes
                // is a non-null list.
                val banners = banners ?: emptyList()

                // Without an active session token, the banners are published unchanged and the
                // mapping below is skipped.
                val token: String = liveData.oax.communityX().user().activeSession?.token ?: run {
                    liveData.value = banners
                    return
                }

                // Banners with no buttonUrl fall through to the final return unchanged; for a
                // button URL whose query is a=1, the rebuilt URL's query becomes
                // a=1&token=<token>.
                val mappedBanners = banners.map { banner ->
                    banner.buttonUrl?.let { url ->
                        Uri.parse(url)?.apply {
                            // Return the banner as-is if the link already contains a token
                            if (this.getQueryParameter("token") != null) {
                                return@map banner
                            }

                            val newUrl = this.buildUpon().appendQueryParameter("token", token).build().toString()
                            return@map banner.newBuilder().buttonUrl(newUrl).build()
                        }
                    }

                    return@map banner
                }

                liveData.value = mappedBanners
            }
        }
    }

    companion object {
        private fun handleUserChange(viewModel: ProfileBannersViewModel, user: User?) {
            viewModel.bannersSource.apply {
                if (user != null) {
                    refresh()
                } else {
                    // Clearing the banner source also clears this view model, because
                    // publishBanners forwards every bannersSource emission.
                    value = emptyList()
                }
            }
        }

        private fun publishBanners(viewModel: ProfileBannersViewModel, banners: List<ProfileBanner>?) {
            viewModel.value = banners
        }
    }
}
