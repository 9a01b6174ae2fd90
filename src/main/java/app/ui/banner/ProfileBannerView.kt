/*
 * Shows one profile banner. At construction it inflates its layout into this vertical
 * LinearLayout, and bind then fills in the title, the HTML text, an optional icon, an optional
 * button and the background colour from a ProfileBanner. Link clicks go to the listener set
 * through setButtonClickListener. That listener is read only when a click happens, so it may be
 * set before or after bind. The text colour and shadow are chosen from the banner's textColorLight
 * flag so the text stands out against its background.
 */
package app.ui.banner

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.display.DensityInfo
import app.display.DimensionUtils
import app.ui.fragments.ColorUtils
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.showcase.framework.views.StandardButton

class ProfileBannerView(context: Context) : LinearLayout(context) {

    private var buttonClickListener: OnLinkClickListener? = null

    private lateinit var iconView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView

    private lateinit var button: StandardButton

    init {
        init(context)
    }

    private fun init(context: Context) {
        // Inflating with this as the root attaches the layout's views to this view, which is why
        // the findViewById calls on root find them.
        val root = inflate(context, R.layout.view_my_page_profile_banner, this)
        iconView = root.findViewById(R.id.incentive_banner_icon)
        titleTextView = root.findViewById(R.id.incentive_banner_title)
        contentTextView = root.findViewById(R.id.incentive_banner_text)
        button = root.findViewById(R.id.incentive_banner_button)

        // The same 16 dp value is applied on all four sides, for example 32 px at density 2.0.
        val hPadding = DimensionUtils.dpToPixelSize(context, 16f)
        setPadding(hPadding, hPadding, hPadding, hPadding)
        orientation = VERTICAL

        // isForceDarkAllowed exists only from API 29, so older versions skip this step, and the
        // banner keeps its own colours instead of being darkened automatically.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable forced dark on this specific view.
            isForceDarkAllowed = false
        }
    }

    fun bind(glideRequests: GlideRequests, banner: ProfileBanner) {
        // Light text takes the e7 gray with a black shadow, and dark text takes the 27 gray with a
        // white shadow, so each pairing gives contrast.
        val primaryTextColor = ContextCompat.getColor(context, if (banner.textColorLight) R.color.oa_gray_e7 else R.color.oa_gray_27)
        val textShadowColor = ContextCompat.getColor(context, if (banner.textColorLight) R.color.black else R.color.white)

        // titles
        titleTextView.text = banner.title
        // A radius of 1 with zero offset draws a thin halo around the glyphs instead of a cast
        // shadow.
        titleTextView.setShadowLayer(1f, 0f, 0f, textShadowColor)

        // The banner text is parsed as HTML, so its markup becomes styled spans.
        contentTextView.text = Html.fromHtml(banner.text)
        contentTextView.setShadowLayer(1f, 0f, 0f, textShadowColor)

        titleTextView.setTextColor(primaryTextColor)
        contentTextView.setTextColor(primaryTextColor)

        // icon
        val icon = banner.icon
        if (icon != null) {
            iconView.visibility = View.VISIBLE
            // The icon URL is built from the icon name, tinted with the same primary text colour,
            // and given the screen's density string so the requested image suits the display.
            val iconUrl = OAX(context).platformData()
                    .iconFontIconUrl(IconFontIconQuery.builder()
                            .name(icon.name)
                            .color(primaryTextColor)
                            .densityString(DensityInfo.from(resources).densityString)
                            .build()
                    )
            // Glide loads the image asynchronously into iconView.
            glideRequests.load(iconUrl).into(iconView)
        } else {
            // GONE also removes the space the icon would take.
            iconView.visibility = View.GONE
        }

        // button
        val buttonURL = banner.buttonUrl
        val buttonTitle = banner.buttonText

        // The button needs both a URL and a title that is not blank; when it is hidden, the click
        // listeners are cleared.
        if (buttonURL.isNullOrEmpty() || buttonTitle.isNullOrBlank()) {
            button.visibility = View.GONE
            this.setOnClickListener(null)
            button.setOnClickListener(null)
        } else {
            button.visibility = View.VISIBLE
            button.text = banner.buttonText

            // The lambda reads banner.buttonUrl and buttonClickListener at click time, and if no
            // listener is set the click does nothing.
            val onClickListener = OnClickListener {
                banner.buttonUrl?.let { buttonUrl ->
                    buttonClickListener?.onLinkClick(buttonUrl)
                }
            }
            // The whole banner and the button both open the URL.
            this.setOnClickListener(onClickListener)
            button.setOnClickListener(onClickListener)
        }

        // background
        val bgColor = ColorUtils.parseColor(banner.bgColor)

        // When parseColor gives null, the background is left as it was before this bind.
        if (bgColor != null) {
            setBackgroundColor(bgColor)
        }
    }

    /**
     * Only one listener is held, and a new call replaces the previous one.
     */
    fun setButtonClickListener(listener: OnLinkClickListener) {
        this.buttonClickListener = listener
    }
}
