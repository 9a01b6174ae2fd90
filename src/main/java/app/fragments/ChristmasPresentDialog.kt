/*
 * Shows a full-screen transparent dialog in which a present image slides in from the left, wiggles
 * and slides out, after which the dialog closes itself. A counter in private shared preferences
 * records how often the dialog was freshly created, and onCreate raises it once per new instance.
 * Tapping the image sets the counter to the limit, stops the animation, dismisses the dialog and
 * opens a web page for the configured language. The companion's isPresentAllowed compares the
 * counter with the limit, while shouldShow answers false whatever the counter holds.
 */
package app.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.binding.LayoutHolder
import app.display.DimensionUtils
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import dialog.BaseDialogFragment

class ChristmasPresentDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(0, R.style.AppTheme_Dialog_FullscreenTransparent)

        // Counting only when there is no saved state means a rotation or a state restore is not
        // counted as another showing.
        if (savedInstanceState == null) {
            incrementShownCounter(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(
                R.layout.fragment_christmas_present_dialog, inflater, container)

        // If the image is not found, no animation runs and no click listener is set.
        layoutHolder.findView<ImageView>(R.id.image_christmas_present)?.let {
            animatePresent(it)
        }

        return layoutHolder.view
    }

    private fun animatePresent(presentImage: ImageView) {
        val screenWidth = resources.displayMetrics.widthPixels

        val animatorSet = AnimatorSet()

        // The listener captures animatorSet so that a tap can stop the running sequence, and
        // disablePresent makes isPresentAllowed return false on later checks.
        presentImage.setOnClickListener { view ->
            disablePresent(requireContext())

            // Cancelling the set also fires its onAnimationEnd, so the end listener added below
            // runs here too.
            animatorSet.cancel()

            dismiss()

            // The URL is built at tap time, so it follows the locale configured at that moment.
            startActivity(IntentFactory.createIfResolvableFromUrl(activity, buildChristmasUrl()))
        }

        presentImage.visibility = View.VISIBLE

        val imageSize = DimensionUtils.dpToPixels(requireContext(), 64f)

        // A horizontal offset: the translationX that centres the image.
        // With a 1080 px screen and a 192 px image it is 540 - 96 = 444.
        val xStartPosition = (screenWidth / 2) - (imageSize / 2)

        // Moves from -imageSize, one image width left of the laid-out position, to the centring
        // offset.
        val slideIn = ObjectAnimator.ofFloat(presentImage, "translationX",
                (-imageSize).toFloat(), xStartPosition.toFloat())
        slideIn.duration = 800

        val startRotation = ObjectAnimator.ofFloat(presentImage, "rotation", 0f, -30f)
        startRotation.duration = 150

        // With REVERSE and 8 repeats the swing plays 9 times: -30 to 30, 30 to -30, and so on, so
        // it ends at 30, where endRotation starts.
        val wiggle = ObjectAnimator.ofFloat(presentImage, "rotation", -30f, 30f)
        wiggle.duration = 200
        wiggle.repeatCount = 8
        wiggle.repeatMode = ObjectAnimator.REVERSE

        val endRotation = ObjectAnimator.ofFloat(presentImage, "rotation", 30f, 0f)
        endRotation.duration = 150

        val slideOut = ObjectAnimator.ofFloat(presentImage, "translationX",
                xStartPosition.toFloat(), (screenWidth + imageSize).toFloat())
        slideOut.duration = 800

        // Total run time: 800 + 150 + 9 × 200 + 150 + 800 = 3700 ms.
        animatorSet.playSequentially(slideIn, startRotation, wiggle, endRotation, slideOut)
        animatorSet.start()

        // Adding the listener after start still works, because onAnimationEnd fires only when the
        // set finishes or is cancelled.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Skips dismiss once the state is saved or the fragment is detached, for example
                // when the end arrives after the host has stopped.
                if (!isStateSaved && !isDetached) {
                    dismiss()
                }
            }
        })
    }

    /**
     * Builds an https URL whose path is the language derived from the configured locale, followed
     * by the page name.
     */
    private fun buildChristmasUrl(): String {
        val oax = OAX(requireContext())
        return UriBuilder()
                .scheme("https")
                .authority("www.trailhub.example")
                .appendPath(BaseApi.getLanguageFromLocale(oax.configuration.locale))
                .appendPath("christmas.html")
                .build()
                .toString()
    }

    companion object {

        private val PREFERENCES_NAME = "christmas_preferences"

        private val KEY_SHOWN_COUNTER = "present_shown_counter"

        /**
         * isPresentAllowed turns false at this count, and disablePresent jumps straight to it.
         */
        private val COUNTER_LIMIT = 10

        private fun getShownCounter(context: Context): Int {
            return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_SHOWN_COUNTER, 0)
        }

        /**
         * Reads the stored value, or 0 when none exists, and stores it plus one; apply updates the
         * in-memory value at once and writes to disk later.
         */
        private fun incrementShownCounter(context: Context) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_SHOWN_COUNTER, getShownCounter(context) + 1)
                    .apply()
        }

        private fun disablePresent(context: Context) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_SHOWN_COUNTER, COUNTER_LIMIT)
                    .apply()
        }

        @JvmStatic
        fun newDialog(): ChristmasPresentDialog {
            return ChristmasPresentDialog()
        }

        /**
         * Delegates to newDialog, so both return a fresh instance without arguments.
         */
        @JvmStatic
        fun create(): ChristmasPresentDialog = newDialog()

        /** Until the present was shown COUNTER_LIMIT times or disabled. */
        @JvmStatic
        fun isPresentAllowed(context: Context): Boolean = getShownCounter(context) < COUNTER_LIMIT

        @JvmStatic
        fun shouldShow(context: Context): Boolean {
            // The present is never shown.
            return false
        }
    }
}
