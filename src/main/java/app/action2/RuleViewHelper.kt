/*
 * Builds the views and text for showing a rule: an inflated row with HTML restriction text, an
 * optional area or comment line and an icon loaded by name, plus an HTML attribution string.
 */
package app.action2

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import com.zendelix.gozo.R
import com.zendelix.sdk.DtpImage
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.display.HtmlUtils

/**
 * Helpers to show DTP-Rule-Views
 */
object RuleViewHelper {

    fun createRuleView(context: Context, ruleIconName: String, restrictionText: String, areaNameOrComment: String? = null): View {
        val ruleView = View.inflate(context, R.layout.ooi_details_module_rules_view, null)
        ruleView.findViewById<TextView>(R.id.restriction_text).text = HtmlUtils.fromHtml(restrictionText)
        ruleView.findViewById<TextView>(R.id.area_or_comment_text).apply {
            text = areaNameOrComment
            // The line is hidden only for null; an empty string keeps it visible but blank.
            isGone = areaNameOrComment == null
        }
        loadRuleIcon(context, ruleView.findViewById(R.id.rule_icon), ruleIconName)

        return ruleView
    }

    fun loadRuleIcon(context: Context, imageView: ImageView?, iconName: String) {
        // A missing image view or an empty icon name leaves the view untouched. Otherwise the icon
        // is loaded to match the current dark mode setting.
        if (imageView != null && iconName.isNotEmpty()) {
            OAGlide.with(context)
                    .load(DtpImage.builder(iconName)
                            .darkMode(ViewLayoutUtils.isDarkMode(context))
                            .build())
                    .into(imageView)
        }
    }

    fun buildAdoptedFromText(context: Context, url: String? = null): String {
        // A null url falls back to a fixed default link.
        val ddtp = "<a href='${url ?: "https://content.digitizetheplanet.org"}'>"
                .plus(context.getString(R.string.rules_adoptedFrom_digitizeThePlanet))
                .plus(String.format("<img src=\"%s\"/>", R.drawable.ic_link_external))
                .plus("</a>")
        // The result is the adopted-from label, a space, then the anchor holding its label and the
        // image.
        return context.getString(R.string.rules_adoptedFrom).plus(" ").plus(ddtp)
    }
}
