/*
 * Loads the membership answer asynchronously and exposes it as LiveData. The loader is created and
 * registered on the first getMembership call, reused on every later call, and unregistered in
 * onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.community.MembershipAnswer

/**
 * Fetch and hold data regarding the membership.
 */
class MembershipViewModel(application: Application) : AndroidViewModel(application) {

  internal class MembershipLoader(application: Application) :
    BroadcastLiveData<MembershipAnswer>(application, null) {

    override fun refreshData() {
      // Each callback result, null included, becomes the LiveData value as is.
      oax.community().membership().membership().async { membershipAnswer ->
        postAnswer(membershipAnswer)
      }
    }

    private fun postAnswer(answer: MembershipAnswer?) {
      value = answer
    }

  }

  private var membershipLoader: BroadcastLiveData<MembershipAnswer>? = null

  public override fun onCleared() {
    super.onCleared()
    membershipLoader?.unregister()
  }

  fun getMembership(): LiveData<MembershipAnswer> {
    membershipLoader?.let {
      return it
    }

    val loader = MembershipLoader(getApplication())
    membershipLoader = loader
    loader.register()
    return loader
  }

}
