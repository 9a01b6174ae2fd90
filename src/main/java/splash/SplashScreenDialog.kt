/*
 * Shows a fullscreen transparent splash dialog. Its background is a random numbered drawable
 * picked by device type and orientation, or a Lottie animation when the app's package matches
 * oa_app_package_name. onCreate decides whether the dialog auto-dismisses and counts the available
 * images, and onCreateView wires the views from those results. onResume schedules
 * autoDismissRunnable on the main looper and onPause cancels it. When that runnable fires or the
 * start button is tapped, autoDismissIfResumed opens the registration dialog, opens the first
 * recently viewed item, or simply dismisses.
 */
package splash

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.binding.LayoutHolder
import app.fragments.ChristmasPresentDialog
import app.fragments.OoiDetailsFragment
import app.menu.Navigator
import app.settings.SplashScreenSettings
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.ViewLayoutUtils
import dialog.BaseDialogFragment
import app.resources2.IconResolver
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

class SplashScreenDialog : BaseDialogFragment() {

    private lateinit var handler: Handler
    private lateinit var autoDismissRunnable: Runnable
    /**
     * When true, the start button is hidden and onResume arms a timer that leaves the splash on
     * its own.
     */
    private var autoDismiss = false

    /**
     * Set through markForceRegistration and kept across recreation; autoDismissIfResumed checks it
     * before anything else.
     */
    private var showForceRegistration = false

    private var splashImage: ImageView? = null

    /**
     * True only in animation mode, where the loaded splash image is then hidden behind the
     * animation.
     */
    private var useAnimation: Boolean = false

    // Highest available index of the splash background images, -1 if there is none
    private var imageCount = 0

    private var animationView: LottieAnimationView? = null

    private fun deviceType() = if (resources.getBoolean(R.bool.is_tablet)) "pad" else "phone"

    private fun orientationName() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /**
     * For example, a tablet in landscape with value 3 gives "splash__images_pad_landscape__3".
     */
    private fun imageName(value: Int) = String.format(Locale.ENGLISH, "splash__images_%s_%s__%d", deviceType(), orientationName(), value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        handler = Handler(Looper.getMainLooper())

        showForceRegistration =
            savedInstanceState?.getBoolean(STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN) ?: false
        // Both the timer and the start button run this same runnable, so both leave the splash the
        // same way.
        autoDismissRunnable = Runnable { autoDismissIfResumed(this) }

        val sharedPreferences = requireContext().getSharedPreferences("splash_screen_module_preferences", Context.MODE_PRIVATE)
        val versionCode = 4136282
        // Stored code below versionCode (-1 when never stored) means the first launch of this
        // build. Then the dialog auto-dismisses unless the proceed button is enabled while
        // registration on launch is off, and the code is saved. Example: proceed true and
        // registration false gives false, so the button stays. Later launches restore the saved
        // flag, defaulting to true.
        autoDismiss = if (versionCode > sharedPreferences.getInt("splash_version_code", -1)) {
            !(resources.getBoolean(R.bool.splash__show_proceed_button) &&
                !resources.getBoolean(R.bool.community__show_registration_on_launch))
                .also {
                    sharedPreferences.edit().putInt("splash_version_code", versionCode).apply()
                }
        } else {
            savedInstanceState?.getBoolean(STATE_AUTO_DISMISS) ?: true
        }

        imageCount = -1
        // Stops at the first missing index, so images must be numbered contiguously from 0;
        // imageCount ends at most at 11.
        for (i in 0..11) {
            if (IconResolver.hasResource(requireContext(), imageName(i), "drawable")) {
                imageCount = i
            } else {
                break
            }
        }

        // With no splash images at all, the dialog closes right away.
        if (imageCount < 0) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_splash_screen_module,
            inflater,
            container
        )

        val imageOa30 = holder.findView<ImageView>(R.id.image_part_of_zendelix)
        animationView = holder.findView<LottieAnimationView>(R.id.oa_30_animation)
        // Animation mode applies only when the running package equals the configured package name.
        if (getString(R.string.oa_app_package_name) == requireContext().packageName) {
            imageOa30.visibility = View.GONE
            useAnimation = true

            animationView?.visibility = View.VISIBLE
            animationView?.setAnimation(SplashScreenSettings(requireContext()).getAnimationResId())
            // The animation is drawn at double size in landscape.
            val scaleValue = if (ViewLayoutUtils.isLandscape(requireContext())) 2.0f else 1.0f
            animationView?.scaleX = scaleValue
            animationView?.scaleY = scaleValue
        } else {
            animationView?.visibility = View.GONE

            // An id of 0 means no splash__header drawable exists, so the layout's default image is
            // kept.
            val splashHeaderId = IconResolver.getResourceId(requireContext(), "splash__header", "drawable")
            if (splashHeaderId != 0) {
                imageOa30.setImageDrawable(ResourcesCompat.getDrawable(resources, splashHeaderId, null))
            }
        }

        splashImage = holder.findView(R.id.image_splash)
        if (imageCount >= 0) {
            // nextInt is exclusive, so imageCount 2 picks 0, 1 or 2.
            val randomNext = Random().nextInt(imageCount + 1)

            val imageId = IconResolver.getResourceId(requireContext(), imageName(randomNext), "drawable")
            val splashImage = splashImage
            if (imageId != 0 && splashImage != null) {
                OAGlide.with(this)
                    .load(IconResolver.getResourceUri(requireContext(), imageId))
                    .listener(ImageFitListener(splashImage, this))
                    .into(splashImage)

                // The start button is only wired when a splash image resource was resolved.
                val buttonStart = holder.findView<Button>(R.id.button_start)
                if (buttonStart != null) {
                    buttonStart.setOnClickListener {
                        onStartClicked(this, it)
                    }

                    if (autoDismiss) {
                        buttonStart.visibility = View.GONE
                    }
                }

                if (useAnimation)
                    splashImage.visibility = View.GONE
            }
        }

        if (ChristmasPresentDialog.isPresentAllowed(requireContext())) {
            holder.findView<ImageView>(R.id.image_snow_flakes).visibility = View.VISIBLE
        }

        return holder.view
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops a pending dismiss while paused; onResume reposts it with the full
        // duration, so the timer restarts.
        handler.removeCallbacks(autoDismissRunnable)
    }

    override fun onResume() {
        super.onResume()
        if (autoDismiss) {
            // splash__duration is read in seconds and converted to milliseconds.
            handler.postDelayed(
                autoDismissRunnable,
                TimeUnit.SECONDS.toMillis(resources.getInteger(R.integer.splash__duration).toLong())
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_AUTO_DISMISS, autoDismiss)
        outState.putBoolean(
            STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN,
            showForceRegistration
        )
    }

    /**
     * [RequestListener] that scales the given image to the screen height and centers it
     * horizontally.
     */
    private class ImageFitListener(
        private val view: ImageView,
        private val dialog: SplashScreenDialog
    ) :
        RequestListener<Drawable> {

        /**
         * Scales the image to screen height, then shifts it left by half its overflow. Example:
         * height 1920 over image height 960 gives scale 2; image width 1080 becomes 2160, and on a
         * 1080 px wide screen the shift is -540. Returning false lets Glide still set the
         * drawable.
         */
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            val matrix = view.imageMatrix
            val scale = dialog.resources.displayMetrics.heightPixels / resource.intrinsicHeight.toFloat()
            matrix.postScale(scale, scale)
            matrix.postTranslate(-(resource.intrinsicWidth * scale - dialog.resources.displayMetrics.widthPixels) / 2, 0f)
            view.imageMatrix = matrix
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            // Returning false leaves failure handling to Glide's default path.
            return false
        }
    }

    /**
     * Only has an effect if called before autoDismissIfResumed runs.
     */
    fun markForceRegistration() {
        showForceRegistration = true
    }

    companion object {
        private const val STATE_AUTO_DISMISS = "auto_dismiss"
        private const val STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN =
            "state_show_force_registration_after_splash_screen"

        @JvmStatic
        fun newInstance(): SplashScreenDialog {
            return SplashScreenDialog()
        }

        @JvmStatic
        fun autoDismissIfResumed(dialog: SplashScreenDialog) {
            // Does nothing unless the dialog is resumed and not being removed, so a tap or a late
            // callback while paused is ignored.
            if (!dialog.isRemoving && dialog.isResumed) {
                if (dialog.showForceRegistration) {
                    // Returns without dismissing, so the splash remains beneath the registration
                    // dialog.
                    Navigator.showDialog(dialog, "tag_registration_screen_dialog")
                    return
                }

                val appConfig = OAApplication.getAppConfig(dialog.context)
                // The basket loads asynchronously; the callback opens its first item and then
                // dismisses.
                if (appConfig != null && appConfig.isRecentlyViewedEnabled()) {
                    // show the first recently viewed ooi
                    RepositoryManager.instance(dialog.requireContext())
                        .baskets
                        .load(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                        .async { data ->
                            showFirstItemAndDismiss(dialog, data)
                        }
                } else {
                    // Without a config or with recently viewed disabled, the splash just closes.
                    dialog.dismiss()
                }
            }
        }

        @JvmStatic
        fun showFirstItemAndDismiss(dialog: SplashScreenDialog, data: Basket?) {
            // A null basket or a null or empty item list skips opening details, but the dialog is
            // still dismissed.
            if (data != null && !data.items.isNullOrEmpty()) {
                dialog.baseActivity.openFragment(OoiDetailsFragment.newInstanceForId(data.items!![0].id, null), null)
            }
            dialog.dismiss()
        }

        @JvmStatic
        fun onStartClicked(dialog: SplashScreenDialog, view: View) {
            // Tapping start follows the same checks as the timer, including the resumed guard.
            dialog.autoDismissRunnable.run()
        }
    }
}
