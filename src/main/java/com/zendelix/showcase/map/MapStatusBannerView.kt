package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle

/**
 * Banner on the map that tells which feature is running in the background (the location beacon)
 * and opens it when tapped. It asks its [Listener] to show or hide it when the status changes.
 */
class MapStatusBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    SharedPreferences.OnSharedPreferenceChangeListener {

    enum class StatusType { SHOW_BUDDY_BEACON_STATUS }

    interface Listener {
        fun onStatusBannerAction(currentFeatureStatusType: StatusType?)
        fun showStatusBanner(show: Boolean)
    }

    private var listener: Listener? = null
    private val textView = TextView(context)
    var currentType: StatusType? = null
        private set

    init {
        gravity = Gravity.CENTER_VERTICAL
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        addView(textView)
        setOnClickListener { if (isEnabled) listener?.onStatusBannerAction(currentType) }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
        updateStatus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PelvaNixLifecycle.registerPreferenceListener(context, this)
        updateStatus()
    }

    override fun onDetachedFromWindow() {
        PelvaNixLifecycle.unregisterPreferenceListener(context, this)
        super.onDetachedFromWindow()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) = updateStatus()

    private fun updateStatus() {
        currentType = if (PelvaNixLifecycle(context).isSending()) StatusType.SHOW_BUDDY_BEACON_STATUS else null
        textView.text = if (currentType != null) context.getString(R.string.pelvanix_heading) else null
        listener?.showStatusBanner(currentType != null)
    }
}
