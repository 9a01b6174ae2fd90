/*
 * Stateless helpers for screens. They cover configuration checks (dark mode, orientation, tablet,
 * multi-window, two-pane), width maths based on the golden section of the screen width, toolbar
 * and snackbar setup, and builders that add header, row and divider views to a container. Most
 * checks read the current Configuration or DisplayMetrics, so a result holds only for the
 * configuration in effect when it is asked. Top-level functions at the end forward to the object
 * for Kotlin callers, and getRecordingFlags collects permission and power states for analytics.
 */
package com.zendelix.showcase.framework

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.PowerManager
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigationrail.NavigationRailView
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.views.AdMobView

/** Layout helpers shared by the screens: orientation and pane checks, snackbars and detail rows. */
object ViewLayoutUtils {
    private const val GOLDEN_RATIO = 1.618f

    /**
     * Converts dp to pixels for the context's density, dropping any fraction.
     */
    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    private fun themeColor(context: Context, attr: Int): Int {
        val tv = TypedValue()
        // Falls back to white when the theme doesn't define the attribute.
        return if (context.theme.resolveAttribute(attr, tv, true)) tv.data else Color.WHITE
    }

    /**
     * Reads the night bits of uiMode, so the result follows the configuration, not the theme.
     */
    @JvmStatic fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic fun isDarkTheme(context: Context): Boolean {
        val tv = TypedValue()
        // From Android 10, the theme's isLightTheme attribute decides, with 0 meaning dark. On
        // earlier versions, or without the attribute, the night-mode configuration decides.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.theme.resolveAttribute(android.R.attr.isLightTheme, tv, true)) tv.data == 0 else isDarkMode(context)
    }

    @JvmStatic fun supportsDarkMode(context: Context): Boolean = isDarkMode(context)

    @JvmStatic fun useMapStyleButtonColors(context: Context): Boolean = isDarkMode(context)

    @JvmStatic fun isLandscape(context: Context?): Boolean =
        context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * A null activity counts as portrait.
     */
    @JvmStatic fun isActivityLandscape(activity: Activity?): Boolean = activity != null && isLandscape(activity)

    /**
     * A smallest width of 600 dp is the threshold for a tablet here.
     */
    @JvmStatic fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Multi-window mode exists from Android 7, so earlier versions always report false.
     */
    @JvmStatic fun isInMultiWindowMode(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    @JvmStatic fun isMultiWindow(activity: Activity): Boolean = isInMultiWindowMode(activity)

    /**
     * Landscape with the whole screen to itself, not shared with another app.
     */
    @JvmStatic fun isLandscapeFullScreen(activity: Activity): Boolean = isActivityLandscape(activity) && !isInMultiWindowMode(activity)

    /**
     * Split screen needs landscape, at least 600 dp of current width and a window not shared with
     * another app.
     */
    @JvmStatic fun isSplitScreenSupported(activity: Activity): Boolean =
        isLandscape(activity) && activity.resources.configuration.screenWidthDp >= 600 && !isInMultiWindowMode(activity)

    @JvmStatic fun isTwoPaneLayout(activity: Activity): Boolean = isSplitScreenSupported(activity)

    /** Width of the smaller golden-section part of the screen, used for the start pane and side sheets. */
    @JvmStatic fun getGoldenSectionWidth(context: Context): Int {
        val width = context.resources.displayMetrics.widthPixels
        // The smaller part is width minus width / 1.618, but never below 320 dp unless the screen
        // is narrower. A 1080 px phone at density 2.625 gives 412 px, raised to 840. A 2560 px
        // tablet at density 2 gives 977, above its 640 minimum.
        return (width - width / GOLDEN_RATIO).toInt().coerceAtLeast(dp(context, 320f).coerceAtMost(width))
    }

    @JvmStatic fun getHalfSideInset(activity: Activity): Int {
        if (!isTablet(activity) || isInMultiWindowMode(activity)) return 0
        // Centres a 720 dp column on tablets: 2000 px at density 2 leaves 560 px, which is 280 per
        // side. Narrower screens, and multi-window, give 0.
        return (activity.resources.displayMetrics.widthPixels - dp(activity, 720f)).coerceAtLeast(0) / 2
    }

    @JvmStatic fun applyHorizontalPadding(activity: Activity?, view: View?, apply: Boolean) {
        if (activity == null || view == null) return
        val start = if (apply) 0 else getGoldenSectionWidth(activity)
        // Only the start padding changes, set relative to layout direction; top, end and bottom
        // stay as they are.
        view.setPaddingRelative(start, view.paddingTop, view.paddingEnd, view.paddingBottom)
    }

    /**
     * Only AppBarLayout children have scroll flags, and reassigning the params makes the view lay
     * out again.
     */
    @JvmStatic fun setScrollFlags(view: View, flags: Int) {
        (view.layoutParams as? AppBarLayout.LayoutParams)?.let { it.scrollFlags = flags; view.layoutParams = it }
    }

    @JvmStatic fun setMatchParentWidth(view: View?, weight: Float) {
        val params = view?.layoutParams ?: return
        // The weight is set only for LinearLayout params; other params just get the full width.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        (params as? LinearLayout.LayoutParams)?.weight = weight
        view.layoutParams = params
    }

    private fun setWidth(view: View?, width: Int, gravity: Int) {
        val params = view?.layoutParams ?: return
        params.width = width
        // Gravity is set for the three parameter types handled here; any other type keeps only the
        // new width.
        when (params) {
            is FrameLayout.LayoutParams -> params.gravity = gravity
            is CoordinatorLayout.LayoutParams -> params.gravity = gravity
            is LinearLayout.LayoutParams -> params.gravity = gravity
        }
        view.layoutParams = params
    }

    @JvmStatic fun setWidthToMargin(view: View?, gravity: Int) {
        // Pane widths come in a pair: this one and setWidthScreenMinusMargin together fill the
        // screen width.
        view?.let { setWidth(it, getGoldenSectionWidth(it.context), gravity) }
    }

    @JvmStatic fun setWidthScreenMinusMargin(view: View?, gravity: Int) {
        // The rest of the screen after the golden-section pane; in the phone example, 1080 - 840
        // leaves 240 px.
        view?.let { setWidth(it, it.resources.displayMetrics.widthPixels - getGoldenSectionWidth(it.context), gravity) }
    }

    /** Gives an image view the height of a 3:2 picture at the width it will be laid out with. */
    @JvmStatic fun matchImageHeight(imageView: ImageView?) {
        imageView ?: return
        // In a two-pane layout the image sits in the golden-section pane, so that pane's width is
        // used instead of the screen's.
        var width = imageView.resources.displayMetrics.widthPixels
        (imageView.context as? Activity)?.let { if (isTwoPaneLayout(it)) width = getGoldenSectionWidth(it) }
        // A view without params gets full-width params, so the height has somewhere to be stored.
        val params = imageView.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        // For example, 1080 px of width gives 720 px of height.
        params.height = width * 2 / 3
        imageView.layoutParams = params
    }

    /**
     * A primary colour with a relative luminance above 0.5 counts as light.
     */
    @JvmStatic fun isAppBarLight(context: Context): Boolean =
        ColorUtils.calculateLuminance(themeColor(context, androidx.appcompat.R.attr.colorPrimary)) > 0.5

    @JvmStatic fun setAppBarForceDark(appBar: AppBarLayout?) {
        // Force dark exists from Android 10, and turning it off keeps the system from recolouring
        // the bar.
        if (appBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) appBar.isForceDarkAllowed = false
    }

    @JvmStatic fun makeAccessibilityFriendly(appBar: AppBarLayout?) {
        appBar ?: return
        // Marks the bar as a heading, so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(appBar, true)
        appBar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    @JvmStatic fun setStatusBarColor(window: Window, context: Context) {
        // Uses the theme's colorPrimaryDark, or white if the theme doesn't define it.
        window.statusBarColor = themeColor(context, androidx.appcompat.R.attr.colorPrimaryDark)
    }

    @JvmStatic fun setWindowBarColors(window: Window, context: Context) {
        // The navigation bar takes the theme's background colour.
        window.navigationBarColor = themeColor(context, android.R.attr.colorBackground)
    }

    @JvmStatic fun tintMenuItem(context: Context, item: MenuItem, @ColorRes colorRes: Int) {
        // The colour resource is resolved once, so the tint is a single colour for every state.
        MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)))
    }

    @JvmStatic fun configureNavigationRail(rail: NavigationRailView) {
        rail.visibility = View.VISIBLE
        // Labels always show, and the items are centred vertically in the rail.
        rail.labelVisibilityMode = NavigationRailView.LABEL_VISIBILITY_LABELED
        rail.menuGravity = Gravity.CENTER
    }

    @JvmStatic fun hideMenuItem(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        // A missing toolbar, menu or item leaves everything unchanged without notice.
        toolbar?.menu?.findItem(menuItemId)?.isVisible = false
    }

    @JvmStatic fun showMenuItem(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        toolbar?.menu?.findItem(menuItemId)?.isVisible = true
    }

    @JvmStatic fun getModuleTitle(fragment: Fragment): String? {
        val args = fragment.arguments ?: return null
        // A literal title argument wins over a resource id, and an id of 0 means none is set.
        args.getString("module_title")?.let { return it }
        val id = args.getInt("module_title_id", 0)
        return if (id != 0) fragment.getString(id) else null
    }

    @JvmStatic @JvmOverloads
    fun setupToolbar(fragment: Fragment, toolbar: Toolbar?, title: String? = null, listener: ((MenuItem) -> Boolean)? = null) {
        // Without a toolbar nothing happens; a null title keeps the toolbar's current one.
        toolbar ?: return
        if (title != null) toolbar.title = title
        val fm = fragment.parentFragmentManager
        // The arrow and its listener are set only when there is a page to go back to or the
        // fragment is a dialog.
        if (fm.backStackEntryCount > 0 || fragment is androidx.fragment.app.DialogFragment) {
            // The back listener needs an arrow to be seen; a page's own icon is kept.
            if (toolbar.navigationIcon == null) toolbar.setNavigationIcon(com.zendelix.gozo.R.drawable.ic_arrow_back_24dp)
            // The arrow goes back as the back key does: a dialog's through its own onBackPressed (it closes the dialog),
            // a page's through the activity's onBackPressed (MainActivity lets the page close its sub-page first).
            @Suppress("DEPRECATION")
            toolbar.setNavigationOnClickListener {
                if (fragment is androidx.fragment.app.DialogFragment) fragment.dialog?.onBackPressed()
                else fragment.activity?.onBackPressed()
            }
        }
        // A menu click returns whatever the listener returns, which tells the toolbar whether the
        // click was handled.
        if (listener != null) toolbar.setOnMenuItemClickListener { listener(it) }
    }

    @JvmStatic @JvmOverloads
    fun createSnackbar(context: Context, view: View, text: CharSequence, withProgress: Boolean, yPos: Int = -1, top: Boolean = false): Snackbar {
        // Indefinite length keeps the snackbar shown until the caller dismisses it or another
        // snackbar replaces it.
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
        val layout = snackbar.view as ViewGroup
        if (top) {
            // Only Coordinator and Frame layout params are given top gravity; with any other
            // parent it stays at the bottom.
            when (val params = layout.layoutParams) {
                is CoordinatorLayout.LayoutParams -> params.gravity = Gravity.TOP
                is FrameLayout.LayoutParams -> params.gravity = Gravity.TOP
            }
            // yPos becomes a top margin, used only when it is 0 or more and the snackbar is at the
            // top.
            if (yPos >= 0) (layout.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = yPos
        } else {
            // Snackbar.make puts it at the bottom of the whole window: while the bottom bar shows, it sits above the bar,
            // measured again at each layout of the window, as the bar ends sliding in or out (MainActivity.animateNavigationBar).
            view.rootView.findViewById<View>(com.zendelix.gozo.R.id.bottom_navigation_view)?.takeIf { it.isShown }?.let { snackbar.anchorView = it; snackbar.isAnchorViewLayoutListenerEnabled = true }
        }
        // The tag lets updateSnackbar find this bar later without holding a reference to it.
        val progress = ProgressBar(context).apply { id = View.generateViewId(); tag = "snackbar_progress" }
        // The 24 dp square bar is inserted at the start of the snackbar's first child, when that
        // child is a ViewGroup.
        val size = dp(context, 24f)
        (layout.getChildAt(0) as? ViewGroup)?.addView(progress, 0, LinearLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER_VERTICAL })
        // The bar is always added but hidden when not asked for, so updateSnackbar can switch it
        // on later.
        progress.visibility = if (withProgress) View.VISIBLE else View.GONE
        snackbar.show()
        return snackbar
    }

    @JvmStatic fun updateSnackbar(snackbar: Snackbar, text: CharSequence, withProgress: Boolean) {
        snackbar.setText(text)
        // The progress bar is found by the tag set in createSnackbar; for snackbars made
        // elsewhere, only the text changes.
        snackbar.view.findViewWithTag<View>("snackbar_progress")?.visibility = if (withProgress) View.VISIBLE else View.GONE
        // A snackbar that has been dismissed is shown again with the new text.
        if (!snackbar.isShownOrQueued) snackbar.show()
    }

    @JvmStatic fun tintSnackbarText(snackbar: Snackbar, @ColorRes textColor: Int, @ColorRes actionColor: Int) {
        val context = snackbar.context
        snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setTextColor(ContextCompat.getColor(context, textColor))
        snackbar.setActionTextColor(ContextCompat.getColor(context, actionColor))
    }

    @JvmStatic fun setSnackbarMaxLines(snackbar: Snackbar?, lines: Int) {
        // Does nothing when the snackbar or its text view is missing.
        snackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = lines
    }

    @JvmStatic fun createDarkCalloutLayout(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        val pad = dp(context, 4f)
        setPadding(pad, pad, pad, pad)
        background = android.graphics.drawable.GradientDrawable().apply {
            // About 90 percent opaque dark grey with 4 dp corners.
            setColor(Color.argb(230, 33, 33, 33)); cornerRadius = dp(context, 4f).toFloat()
        }
    }

    @JvmStatic fun createTextViewFromRes(context: Context, @StringRes textRes: Int): TextView = TextView(context).apply {
        setText(textRes)
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val h = dp(context, 12f); val v = dp(context, 8f)
        setPadding(h, v, h, v)
        // Clickable and focusable, so it can take taps and keyboard focus.
        isClickable = true
        isFocusable = true
    }

    @JvmStatic fun createDividerView(context: Context): View = View(context).apply {
        setBackgroundColor(Color.argb(90, 255, 255, 255))
        // 1 dp wide and full height, a vertical separator for horizontal layouts such as the
        // callout.
        layoutParams = LinearLayout.LayoutParams(dp(context, 1f), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @JvmStatic fun createKeyValueRowView(context: Context, key: String, value: String): TextView = TextView(context).apply {
        // Bold key, two spaces, then the plain value, all in one text.
        text = android.text.SpannableStringBuilder().append(key, android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0).append("  ").append(value)
        val h = dp(context, 16f); val v = dp(context, 12f)
        setPadding(h, v, h, v)
    }

    private fun rowView(context: Context, label: CharSequence, value: String?, @ColorRes bgColor: Int = 0): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val h = dp(context, 16f); val v = dp(context, 12f)
            setPadding(h, v, h, v)
            // A bgColor of 0 leaves the background unset.
            if (bgColor != 0) setBackgroundColor(ContextCompat.getColor(context, bgColor))
            // The label takes all the width the value leaves, through weight 1 on zero width, so
            // the end-aligned value sits at the right edge.
            addView(TextView(context).apply { text = label }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply { text = value; gravity = Gravity.END })
        }

    @JvmStatic @JvmOverloads
    fun addDetailRow(context: Context, container: ViewGroup?, @StringRes labelRes: Int, value: String?, @ColorRes bgColor: Int = 0): View? {
        container ?: return null
        // Returns null without a container; otherwise returns the row after adding it.
        return rowView(context, context.getString(labelRes), value, bgColor).also { container.addView(it) }
    }

    @JvmStatic fun addValueRow(context: Context, container: ViewGroup?, @StringRes labelRes: Int, value: String?): View? {
        // Rows without a value are skipped entirely, the divider included.
        if (container == null || value.isNullOrEmpty()) return null
        val row = rowView(context, context.getString(labelRes), value)
        container.addView(row)
        container.addView(DividerView(context, false, false))
        return row
    }

    @JvmStatic fun addClickableRow(context: Context, container: ViewGroup?, @StringRes labelRes: Int, value: String?): View? {
        container ?: return null
        val row = rowView(context, context.getString(labelRes), value).apply {
            isClickable = true
            val tv = TypedValue()
            // The theme's selectable background gives the row touch feedback; without that
            // attribute the row stays plain.
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) setBackgroundResource(tv.resourceId)
        }
        container.addView(row)
        return row
    }

    @JvmStatic fun addDivider(context: Context, container: ViewGroup?) {
        container?.addView(DividerView(context))
    }

    @JvmStatic fun addHeaderWithSeparator(context: Context, container: ViewGroup?, @StringRes headerRes: Int, text: String?, showSeparator: Boolean): HeaderDescriptionView {
        val view = HeaderDescriptionView(context)
        view.setHeaderResource(headerRes, false)
        view.setSeparatorEnabled(showSeparator)
        view.setDescription(text)
        container?.addView(view)
        return view
    }

    /**
     * Same as addHeaderWithSeparator, with the separator always off.
     */
    @JvmStatic fun addHeaderDescription(context: Context, container: ViewGroup?, @StringRes headerRes: Int, text: String?): HeaderDescriptionView =
        addHeaderWithSeparator(context, container, headerRes, text, false)

    @JvmStatic fun addHeaderWithText(context: Context, container: ViewGroup?, @StringRes headerRes: Int, text: String?): HeaderDescriptionView =
        addHeaderWithSeparator(context, container, headerRes, text, false)

    @JvmStatic fun addHeaderText(context: Context, container: ViewGroup?, title: String?, text: String?, showSeparator: Boolean): HeaderDescriptionView {
        val view = HeaderDescriptionView(context)
        view.setHeaderText(title, false)
        view.setSeparatorEnabled(showSeparator)
        view.setDescription(text)
        container?.addView(view)
        return view
    }

    /**
     * The background is applied after the view has been added to the container.
     */
    @JvmStatic fun addHeaderWithBackground(context: Context, container: ViewGroup?, @StringRes headerRes: Int, text: String?, @ColorRes bgColor: Int): HeaderDescriptionView =
        addHeaderWithSeparator(context, container, headerRes, text, false).apply { setBackgroundColor(ContextCompat.getColor(context, bgColor)) }

    @JvmStatic fun addHeaderWithBackgroundRes(context: Context, container: ViewGroup?, @StringRes headerRes: Int, isFirst: Boolean): TextView? {
        container ?: return null
        // Every header after the first gets a divider above it.
        if (!isFirst) addDivider(context, container)
        val header = TextView(context).apply {
            setText(headerRes)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // Painted in the theme's background colour, or white if the theme lacks it.
            setBackgroundColor(themeColor(context, android.R.attr.colorBackground))
            val h = dp(context, 16f); val v = dp(context, 12f)
            setPadding(h, v, h, v)
        }
        container.addView(header)
        return header
    }

    @JvmStatic fun addSelectionButton(context: Context, container: ViewGroup?, @StringRes textRes: Int, @DrawableRes iconRes: Int): SelectionButton {
        val button = SelectionButton(context)
        button.setText(textRes)
        button.setStartIcon(iconRes)
        // The button is created and returned even without a container to add it to.
        container?.addView(button)
        return button
    }

    @JvmStatic fun addAdMobView(fragment: Fragment, container: ViewGroup?, ooi: OoiDetailed?) {
        // A fragment without a context gets no ad view.
        val context = fragment.context ?: return
        container?.addView(AdMobView(context, ooi))
    }

    @JvmStatic fun addViewWithParams(container: ViewGroup?, view: View, params: ViewGroup.LayoutParams) {
        container?.addView(view, params)
    }
}

/**
 * Kotlin shorthands for the object's methods, so callers need not name ViewLayoutUtils.
 */
val Context.isDarkMode: Boolean get() = ViewLayoutUtils.isDarkMode(this)
fun Context.getGoldenSectionWidth(): Int = ViewLayoutUtils.getGoldenSectionWidth(this)
fun Activity?.isActivityLandscape(): Boolean = ViewLayoutUtils.isActivityLandscape(this)
fun isLandscape(context: Context?): Boolean = ViewLayoutUtils.isLandscape(context)
fun isSplitScreenSupported(activity: Activity): Boolean = ViewLayoutUtils.isSplitScreenSupported(activity)
fun isTwoPaneLayout(activity: Activity): Boolean = ViewLayoutUtils.isTwoPaneLayout(activity)
fun createDarkCalloutLayout(context: Context): LinearLayout = ViewLayoutUtils.createDarkCalloutLayout(context)
fun createTextViewFromRes(context: Context, @StringRes textRes: Int): TextView = ViewLayoutUtils.createTextViewFromRes(context, textRes)
fun createKeyValueRowView(context: Context, key: String, value: String): TextView = ViewLayoutUtils.createKeyValueRowView(context, key, value)
/**
 * Repeats the defaults of createSnackbar, so Kotlin callers may leave out yPos and top here too.
 */
fun createSnackbar(context: Context, view: View, text: CharSequence, withProgress: Boolean, yPos: Int = -1, top: Boolean = false): Snackbar =
    ViewLayoutUtils.createSnackbar(context, view, text, withProgress, yPos, top)
fun updateSnackbar(snackbar: Snackbar, text: CharSequence, withProgress: Boolean) = ViewLayoutUtils.updateSnackbar(snackbar, text, withProgress)

/** The device states that decide how well a track records, for the recording-start analytics event. */
fun Activity.getRecordingFlags(): Map<String, Boolean> {
    // Below Android 10 background location has no separate permission, so it counts as granted. A
    // missing PowerManager reports false for both power flags.
    fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    val power = getSystemService(Context.POWER_SERVICE) as? PowerManager
    return mapOf(
        "precise_location" to granted(Manifest.permission.ACCESS_FINE_LOCATION),
        "background_location" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)),
        "battery_optimization_ignored" to (power?.isIgnoringBatteryOptimizations(packageName) == true),
        "power_save_mode" to (power?.isPowerSaveMode == true),
    )
}
