package com.zendelix.showcase.offline

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import dialog.BaseDialogFragment

/**
 * Lets the user pick the map area to save for offline use with a rectangle over the map, then
 * starts the download in [SaveOfflineService]. While it is shown the map is in offline selection mode.
 */
class SaveOfflineFragment : BaseDialogFragment() {
    private var savingView: MapSavingView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val view = MapSavingView(context, null)
        savingView = view
        val buttons = LinearLayout(context).apply {
            gravity = Gravity.END
            setBackgroundColor(Color.WHITE)
            addView(Button(context, null, android.R.attr.buttonBarButtonStyle).apply {
                setText(android.R.string.cancel)
                setOnClickListener { dismiss() }
            })
            addView(Button(context, null, android.R.attr.buttonBarButtonStyle).apply {
                setText(com.zendelix.gozo.R.string.download)
                setOnClickListener { save() }
            })
        }
        return FrameLayout(context).apply {
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    private fun save() {
        val rect = Rect(savingView?.absoluteSavingRect ?: return)
        val appContext = requireContext().applicationContext
        dialogHost?.requestMapResult { map ->
            val bounds = map.getBoundsForRect(rect) ?: return@requestMapResult
            appContext.startService(Intent(appContext, SaveOfflineService::class.java).putExtra("lat_lng_bounds", bounds))
        }
        dismiss()
    }
}
