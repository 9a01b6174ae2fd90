package app.access

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import app.live.UserProfileLoader
import app.viewmodel.UserViewModel2
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment
import kotlin.jvm.JvmStatic
import app.extensions.isProPlusUser
import app.extensions.observeOnce

/**
 * Utility class for notifying the caller when the current [User] meets an access policy.
 */
object UserAccessGate {

    /**
     * Ignores the user entirely, so logged-out users pass as well.
     */
    @JvmStatic
    fun isAlwaysAllowed(user: User?): Boolean = true

    /**
     * Notifies the caller when a user is available (this also includes logged-out users).
     */
    @JvmStatic
    fun whenUserLoaded(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user ->
            notify(isAlwaysAllowed(user))
        }

    /**
     * Notifies the caller when a user is logged in.
     */
    @JvmStatic
    fun whenUserPresent(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user ->
            notify(isSignedIn(user))
        }

    /**
     * Notifies the caller when a user is logged in.
     * Variant for [BaseDialogFragment].
     */
    @JvmStatic
    fun whenUserPresentOther(fragment: BaseDialogFragment, notify: (Boolean) -> Unit) =
        observeUserOther(fragment) { user ->
            notify(isSignedIn(user))
        }

    /**
     * Notifies the caller when the logged in user has Pro status.
     */
    @JvmStatic
    fun whenProUser(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeProUser(fragment) { user ->
            notify(isProMember(user))
        }

    /**
     * Notifies the caller when the logged in user has Pro status.
     * Variant for [BaseDialogFragment].
     */
    @JvmStatic
    fun whenProUserOther(fragment: BaseDialogFragment, notify: (Boolean) -> Unit) =
        observeProUserOther(fragment) { user ->
            notify(isProMember(user))
        }

    /**
     * Notifies the caller when the logged-in user is a PRO+ user.
     */
    @JvmStatic
    fun whenMembershipPresent(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeMembershipUser(fragment) { user ->
            notify(hasMembership(user))
        }

    /**
     * Notifies the caller when the logged-in user is a PRO+ user.
     * Variant for [BaseDialogFragment].
     */
    @JvmStatic
    fun whenMembershipPresentOther(fragment: BaseDialogFragment, notify: (Boolean) -> Unit) =
        observeMembershipUserOther(fragment) { user ->
            notify(hasMembership(user))
        }

    /**
     * Notifies the caller when the logged-in user is allowed to use offline features.
     */
    @JvmStatic
    fun whenOfflineAllowed(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user ->
            notify(hasOfflineAccess(user))
        }

    /**
     * Notifies the caller when the logged-in user is allowed to use offline features.
     * Variant for [BaseDialogFragment].
     */
    @JvmStatic
    fun whenOfflineAllowedOther(fragment: BaseDialogFragment, notify: (Boolean) -> Unit) =
        observeUserOther(fragment) { user ->
            notify(hasOfflineAccess(user))
        }

    /**
     * Notifies the caller when the logged-in user is allowed to use myMap features.
     */
    @JvmStatic
    fun whenMyMapAllowed(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user ->
            notify(hasMyMapAccess(user))
        }

    /** Pro members only; any other check that names Pro goes through here. */
    @JvmStatic
    fun hasProAccess(user: User?): Boolean = isProMember(user)

    /** The 3D map needs a PRO+ membership (as OoiAction's 3D mode). */
    @JvmStatic
    fun hasMap3dAccess(user: User?): Boolean = hasMembership(user)

    /** Reachability is a Pro feature. */
    @JvmStatic
    fun hasReachabilityAccess(user: User?): Boolean = isProMember(user)

    /** Skyline's offline use is a Pro feature. */
    @JvmStatic
    fun hasSkylineAccess(user: User?): Boolean = isProMember(user)

    @JvmStatic
    fun loadUser(fragment: BaseFragment, callback: (User?) -> Unit) = observeUser(fragment, callback)

    @JvmStatic
    fun check(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenOfflineAllowed(fragment, notify)

    @JvmStatic
    fun checkLoggedIn(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenUserPresent(fragment, notify)

    @JvmStatic
    fun requireLogin(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenUserPresent(fragment, notify)

    @JvmStatic
    fun checkProUser(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenProUser(fragment, notify)

    @JvmStatic
    fun checkOfflineAccess(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenOfflineAllowed(fragment, notify)

    @JvmStatic
    fun checkMyMapAccess(fragment: BaseFragment, notify: (Boolean) -> Unit) = whenMyMapAllowed(fragment, notify)

    @JvmStatic
    fun checkReachabilityAccess(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user -> notify(hasReachabilityAccess(user)) }

    @JvmStatic
    fun checkSkylineAccess(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user -> notify(hasSkylineAccess(user)) }

    @JvmStatic
    fun whenMap3dAllowed(fragment: BaseFragment, notify: (Boolean) -> Unit) =
        observeUser(fragment) { user -> notify(hasMap3dAccess(user)) }

    /**
     * Calls the callback when the observed [User] changes from a non-null value to null.
     *
     * The event will not fire if the [User] LiveData had been null before, so this is no reliable
     * means to detect every logout.
     */
    @JvmStatic
    fun observeLogout(application: Application, lifecycleOwner: LifecycleOwner, callback: () -> Unit) {
        // The cast assumes the factory returns a UserProfileLoader for this application.
        val userProfileLoader =
            UserProfileLoader.getInstance(application)
        // A new observer per call keeps its own last-user state, so each caller tracks transitions
        // independently from the moment it subscribes.
        userProfileLoader.observe(lifecycleOwner, UserLogoutObserver(callback))
    }

    @JvmStatic
    fun observeLogoutForService(service: LifecycleService, callback: () -> Unit) {
        // The service acts as its own lifecycle owner, so observation ends when the service is
        // destroyed.
        observeLogout(service.application, service, callback)
    }

    /**
     * Pro members always qualify; other users need the OFFLINE_STORAGE feature flag, and a null
     * user or null flag list yields false.
     */
    @JvmStatic
    fun hasOfflineAccess(user: User?): Boolean =
        isProMember(user) || (user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) ?: false)

    /**
     * Same rule as offline access, but keyed on the MY_MAP feature flag.
     */
    @JvmStatic
    fun hasMyMapAccess(user: User?): Boolean =
        isProMember(user) || (user?.featureFlags?.contains(FeatureFlag.MY_MAP) ?: false)

    /**
     * A null user or null membership counts as no membership.
     */
    @JvmStatic
    fun hasMembership(user: User?): Boolean =
        user?.membership?.isProPlusUser() ?: false

    /**
     * Any non-null user counts as signed in, regardless of membership.
     */
    @JvmStatic
    fun isSignedIn(user: User?): Boolean = user != null

    /**
     * A null user or null membership counts as not Pro.
     */
    @JvmStatic
    fun isProMember(user: User?): Boolean =
        user?.membership?.isProUser ?: false

    @JvmStatic
    fun observeUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        // A detached fragment has no usable view lifecycle to observe on, so no callback is
        // delivered at all in that case.
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        // Delivers a single value and then stops observing, so later logins or logouts do not call
        // the callback again.
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(user)
        }
    }

    @JvmStatic
    fun observeUserOther(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(user)
        }
    }

    @JvmStatic
    fun observeProUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        // A non-Pro or logged-out user is passed on as null, so the callback cannot tell those two
        // cases apart.
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(if (isProMember(user)) user else null)
        }
    }

    @JvmStatic
    fun observeProUserOther(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(if (isProMember(user)) user else null)
        }
    }

    @JvmStatic
    fun observeMembershipUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        // Users without PRO+ membership, and logged-out users, both arrive as null.
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(if (hasMembership(user)) user else null)
        }
    }

    @JvmStatic
    fun observeMembershipUserOther(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) return

        val liveData = UserViewModel2.getUserFromFragment(fragment)
        liveData.observeOnce(fragment.lifecycleOwner) { user ->
            callback(if (hasMembership(user)) user else null)
        }
    }

    class UserLogoutObserver(private val callback: () -> Unit) : Observer<User?> {

        /**
         * Starts as null, so a logout is only detected after at least one non-null user has been
         * observed by this instance.
         */
        private var lastUser: User? = null

        override fun onChanged(value: User?) {
            // Fires only on a non-null to null transition; a first emission of null, or null
            // followed by null, never triggers the callback.
            if (lastUser != null && value == null) {
                callback()
            }

            // Must run after the check so the comparison above sees the previous value, not the
            // current one.
            lastUser = value
        }
    }
}
