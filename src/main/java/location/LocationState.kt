/*
 * Holds a tracking flag, the latest fix as LiveData, and an accuracy limit.
 */
package location

import android.location.Location
import androidx.lifecycle.MutableLiveData

class LocationState {
    var tracking = false
    var lastLocation : MutableLiveData<Location>? = null
    var accuracyLimit = 2.0
}
