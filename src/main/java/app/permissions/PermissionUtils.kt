package app.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import app.location.AdaptiveLocationLiveData
import app.location.BalancedLocationLiveData
import app.location.HighAccuracyLocationLiveData
import com.zendelix.gozo.R
import kotlin.jvm.JvmStatic

/**
 * Centralized permission handling.
 * 
 * <p>This utility class provides consistent permission request patterns across fragments
 * and handles the common permission flow: check -> request -> handle result.</p>
 */
object PermissionUtils {
    
    /**
     * Request camera permission from the current fragment.
     * 
     * @param fragment The fragment requesting the permission
     * @return true if permission is already granted, false if requesting
     */
    @JvmStatic
    fun requestCameraPermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()
        return if (!hasCameraPermission(context)) {
            // Code 14 is the only one handleCameraPermissionResult accepts. The result is
            // delivered to the fragment, not the activity.
            fragment.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                14
            )
            false
        } else {
            true
        }
    }
    
    /**
     * Request location permissions from the current fragment.
     * 
     * @param fragment The fragment requesting the permissions
     * @return true if permissions are already granted, false if requesting
     */
    @JvmStatic
    fun requestLocationPermission(fragment: Fragment): Boolean {
        // Code 12 is the location code that handleLocationPermissionResult pairs with a denial
        // message.
        return requestLocationPermission(fragment, 12)
    }
    
    /**
     * Request location permissions from the current fragment with custom request code.
     * 
     * @param fragment The fragment requesting the permissions
     * @param requestCode Custom request code for different permission scenarios
     * @return true if permissions are already granted, false if requesting
     */
    @JvmStatic
    fun requestLocationPermission(fragment: Fragment, requestCode: Int): Boolean {
        val context = fragment.requireContext()
        return if (!hasLocationPermission(context)) {
            // Fine and coarse are requested together because hasLocationPermission requires both.
            // If only coarse is granted, the next call requests again.
            fragment.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                requestCode
            )
            false
        } else {
            true
        }
    }
    
    /**
     * Request location permission from the current fragment.
     * 
     * @param fragment The fragment requesting the permission
     * @return true if permissions are already granted, false if requesting
     */
    @JvmStatic
    fun requestLocationFallbackPermission(fragment: Fragment): Boolean {
        // Code 11 requests the same permissions as code 12, but a denial shows no message.
        return requestLocationPermission(fragment, 11)
    }
    
    /**
     * Request notification permission from the current activity for Android 13+.
     * 
     * @param activity The activity requesting the permission
     * @return true if permission is already granted or not required, false if requesting
     */
    @JvmStatic
    fun requestNotificationPermission(activity: Activity): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no grant is
        // needed.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true // Permission not required on older versions
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Safe to call directly because this branch runs only on API 33+. The result
                // reaches the activity with code 15.
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    15
                )
                false
            } else {
                true
            }
        }
    }
    
    /**
     * Check if camera permission is granted.
     * 
     * @param context The context
     * @return true if permission is granted
     */
    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Check if location permissions are granted.
     * 
     * @param context The context
     * @return true if both fine and coarse location permissions are granted
     */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Both must be granted. Approximate-only access counts as not granted.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Request permission to read images from storage.
     * 
     * @param fragment The fragment requesting the permission
     * @return true if permission is already granted, false if requesting
     */
    fun requestStoragePermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()
        return if (!hasStoragePermission(context)) {
            // From API 33, image access needs READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
            // hasStoragePermission must pick the same permission per version.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            // Code 13.
            fragment.requestPermissions(permissions, 13)
            false
        } else {
            true
        }
    }
    
    /**
     * Handle the result of camera permission request.
     * 
     * @param context The context
     * @param requestCode The request code from onRequestPermissionsResult
     * @param permissions The permissions that were requested
     * @param grantResults The grant results
     * @param customMessage String resource shown when the permission is denied, or 0 for none
     * @return true if permission was granted, false otherwise
     */
    @JvmStatic
    fun handleCameraPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        customMessage: Int
    ): Boolean {
        // Results with any other code return false without a toast, so callers may pass every
        // result through here.
        return when (requestCode) {
            14 -> processPermissionResult(context, requestCode, permissions, grantResults, customMessage)
            else -> false
        }
    }
    
    /**
     * Handle the result of location permission request.
     * 
     * @param context The context
     * @param requestCode The request code from onRequestPermissionsResult
     * @param permissions The permissions that were requested
     * @param grantResults The grant results
     * @return true if permission was granted, false otherwise
     */
    @JvmStatic
    fun handleLocationPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        return when (requestCode) {
            11, 12 -> {
                // Only the default location request shows a message when denied
                val resId = when (requestCode) {
                    11 -> 0
                    12 -> R.string.location_permission_denied
                    else -> 0
                }
                // Both codes 11 and 12 also refresh the location sources after a grant.
                processPermissionResult(context, requestCode, permissions, grantResults, resId)
            }
            else -> false
        }
    }
    
    /**
     * Check if storage permission is granted.
     * 
     * @param context The context
     * @return true if permission is granted
     */
    fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Process permission result and handle common logic.
     * 
     * @param context The context
     * @param requestCode The request code
     * @param permissions The permissions that were requested
     * @param grantResults The grant results
     * @param toastMessage String resource shown when a permission is denied, or 0 for none
     * @return true if all permissions were granted
     */
    fun processPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        toastMessage: Int = 0
    ): Boolean {
        // An interrupted request delivers empty arrays. It is treated as not granted, with no
        // toast and no refresh.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            return false
        }
        
        // One denial fails the whole request. For example, fine denied and coarse granted returns
        // false.
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        
        if (allGranted) {
            // Special handling for location - refresh location sources
            if (requestCode == 12 || requestCode == 11) {
                // Refresh all three location sources so they pick up the new grant. This runs only
                // on success for codes 11 and 12.
                AdaptiveLocationLiveData.getInstance(context).startUpdates()
                BalancedLocationLiveData.getInstance(context).startUpdates()
                HighAccuracyLocationLiveData.getInstance(context).startUpdates()
            }
        } else {
            // Show toast for denied permissions if a message is provided
            if (toastMessage != 0) {
                // A toast appears only on denial with a nonzero resource id. 0 means no message.
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show()
            }
        }
        
        return allGranted
    }
}
