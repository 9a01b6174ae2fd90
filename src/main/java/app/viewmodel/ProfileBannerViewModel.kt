/*
 * Creates one ProfileBannersViewModel on the first getBanners call and registers it. It returns
 * that same instance on every later call and unregisters it when this ViewModel is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.ProfileBannersViewModel
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

class ProfileBannerViewModel(application: Application) : AndroidViewModel(application) {

  private var bannerLoader: ProfileBannersViewModel? = null

  public override fun onCleared() {
    super.onCleared()
    bannerLoader?.unregister()
  }

  fun getBanners(): LiveData<List<ProfileBanner>?> {
    bannerLoader?.let { return it }

    return ProfileBannersViewModel(getApplication()).also { loader ->
      bannerLoader = loader
      loader.register()
    }
  }

}
