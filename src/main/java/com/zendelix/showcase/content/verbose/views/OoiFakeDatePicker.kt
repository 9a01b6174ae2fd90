/*
 * Shows two placeholder date fields for a detailed ooi that start an inquiry instead of picking a
 * date. bind hides the view unless the open-inquire action is available, the ooi is a classified
 * POI or has a top partner display option, and its type is not POI. Otherwise it shows the view
 * and titles the two fields. It also makes the whole view and both fields forward OPEN_INQUIRE to
 * the listener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.ViewFakeDatePicker
import app.extensions.isClassifiedPoi

/**
 * Shows two fake date pickers for a detailed ooi that open the inquiry when clicked.
 *
 * Gastronomy shows "date" and "time", all other types show "from" and "to".
 *
 */
class OoiFakeDatePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), OoiDetailedView {

    private var firstDatePicker: ViewFakeDatePicker? = null
    private var secondDatePicker: ViewFakeDatePicker? = null

    private var listener: DetailCallback? = null

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.view_ooi_fake_date_picker, this)

        firstDatePicker = findViewById(R.id.first_date_picker)
        secondDatePicker = findViewById(R.id.second_date_picker)
    }

    override fun setListener(listener: DetailCallback?) {
        this.listener = listener
    }

    private fun bind(ooiDetailed: OoiDetailed) {
        if (!OoiAction.OPEN_INQUIRE.isAvailable(context, ooiDetailed)) {
            visibility = View.GONE
            return
        }

        // Inquiries are only offered for classified POIs and top partners
        if (!ooiDetailed.isClassifiedPoi() &&
            ooiDetailed.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REGULAR) != true &&
            ooiDetailed.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REACH) != true
        ) {
            // A missing meta or displayOptions makes each contains check null, which != true
            // treats as the option being absent.
            visibility = View.GONE
            return
        }

        // This runs after the classified and top partner check, so an ooi of type POI stays hidden
        // even when it passes that check.
        if (ooiDetailed.type == OoiType.POI) {
            visibility = View.GONE
            return
        }

        // Clicks on the layout itself and on either field all produce the same OPEN_INQUIRE
        // result, read from the listener at click time.
        setOnClickListener { listener?.onResult(OoiAction.OPEN_INQUIRE) }

        visibility = View.VISIBLE

        // A GASTRONOMY ooi shows date and time, while any other type, such as an event, shows from
        // and to.
        val firstTitle = if (ooiDetailed.type == OoiType.GASTRONOMY) {
            R.string.date
        } else {
            R.string.from
        }
        val secondTitle = if (ooiDetailed.type == OoiType.GASTRONOMY) {
            R.string.time
        } else {
            R.string.to
        }

        firstDatePicker?.text = resources.getString(firstTitle)
        secondDatePicker?.text = resources.getString(secondTitle)

        firstDatePicker?.setOnClickListener { listener?.onResult(OoiAction.OPEN_INQUIRE) }
        secondDatePicker?.setOnClickListener { listener?.onResult(OoiAction.OPEN_INQUIRE) }
    }

    /**
     * The OAX, Glide and formatter arguments are not used; only the detailed ooi drives the
     * binding.
     */
    override fun bindOoi(oa: OAX?, glideRequests: GlideRequests?, formatter: FormatterFactory?, detailed: OoiDetailed) {
        bind(detailed)
    }
}
