/*
 * Shows a user's home region, country, outdoor qualifications and website as rows of a table
 * inflated from a layout, and hides the whole table when none of these is filled. The constructor
 * inflates the layout and caches the rows and text views, so render can run any number of times
 * afterwards; each call resets the table's visibility and shows or hides every row again. Clicks
 * on the region and website text go as actions to the single handler registered through
 * addListener. The click lambdas read that field only when clicked, so the handler may be set
 * before or after render.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import androidx.core.content.ContextCompat
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

class UserProfileInfoView(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs), ListenableSource {

    private lateinit var tableRowHomebase: TableRow
    private lateinit var tableRowCountry: TableRow
    private lateinit var tableRowQualifications: TableRow
    private lateinit var tableRowWebsite: TableRow

    private lateinit var textHomebaseRegion: TextView
    private lateinit var textCountry: TextView
    private lateinit var textOutdoorQualifications: TextView
    private lateinit var textWebsite: TextView

    /**
     * Only one handler is kept: a later addListener call replaces the earlier one, and clicks made
     * before any registration are dropped.
     */
    private var listener: ActionHandler? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.user_profile_info_view, this)

        tableRowHomebase = findViewById(R.id.table_row_homebase)
        tableRowCountry = findViewById(R.id.table_row_country)
        tableRowQualifications = findViewById(R.id.table_row_qualifications)
        tableRowWebsite = findViewById(R.id.table_row_website)

        textHomebaseRegion = findViewById(R.id.text_homebase_region)
        textCountry = findViewById(R.id.text_country)
        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)
        textWebsite = findViewById(R.id.text_website)

        // Starts hidden at run time so nothing shows until render finds at least one filled field;
        // the layout editor preview keeps it visible.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    override fun render(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // A null user skips both repository lookups, and either check being true hides the table
        // without touching any row.
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)
        if (isBlocking || isBlocker) {
            visibility = View.GONE
            return
        }

        // Reset to hidden first, and let each filled row turn the table visible again. For
        // example, a user with only a country shows one row, and a user with none of the four
        // fields leaves the table hidden.
        visibility = View.GONE

        val homeBaseRegion = user?.primaryRegion?.title
        if (homeBaseRegion?.isNotBlank() == true) {
            visibility = View.VISIBLE
            tableRowHomebase.visibility = View.VISIBLE
            textHomebaseRegion.text = homeBaseRegion
            // The region text gets link styling and a click action only when the
            // travel_guide__enabled resource flag is true; otherwise it stays plain text.
            if (context.resources.getBoolean(R.bool.travel_guide__enabled)) {
                textHomebaseRegion.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
                textHomebaseRegion.setOnClickListener { listener?.onAction(SocialProfileAction.OPEN_HOMEBASE_REGION) }
            }
        } else {
            tableRowHomebase.visibility = View.GONE
        }

        val country = user?.country?.title
        if (country?.isNotBlank() == true) {
            visibility = View.VISIBLE
            tableRowCountry.visibility = View.VISIBLE
            textCountry.text = country
        } else {
            tableRowCountry.visibility = View.GONE
        }

        val qualifications = user?.outdoorQualifications
        // Entries without a title are dropped and the rest are joined with the default
        // comma-and-space separator, so titles A and B give "A, B".
        if (qualifications?.isNotEmpty() == true) {
            visibility = View.VISIBLE
            tableRowQualifications.visibility = View.VISIBLE
            textOutdoorQualifications.text = qualifications
                    .mapNotNull { it.title }
                    .joinToString()
        } else {
            tableRowQualifications.visibility = View.GONE
        }

        val homepage = user?.contact?.homepage
        if (homepage?.isNotBlank() == true) {
            visibility = View.VISIBLE
            tableRowWebsite.visibility = View.VISIBLE
            textWebsite.text = homepage
            textWebsite.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
            // The click only emits OPEN_HOMEPAGE; opening the address is left to the handler.
            textWebsite.setOnClickListener { listener?.onAction(SocialProfileAction.OPEN_HOMEPAGE) }
        } else {
            tableRowWebsite.visibility = View.GONE
        }
    }
}
