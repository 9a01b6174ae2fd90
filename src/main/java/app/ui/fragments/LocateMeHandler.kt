package app.ui.fragments

import android.view.View
import android.view.ViewConfiguration

/** Turns taps on the locate-me button into a single or a double click. */
object LocateMeHandler {

    enum class LocationSelection { SINGLE_CLICK, DOUBLE_CLICK }

    enum class Action {
        SINGLE_CLICK, DOUBLE_CLICK;

        val selection: LocationSelection get() = LocationSelection.valueOf(name)
    }

    fun interface Listener {
        fun onLocateMe(action: Action)
    }

    /** A second tap within the double-tap timeout makes a double click; otherwise the single click fires after it. */
    @JvmStatic
    fun attach(view: View, listener: Listener) {
        val timeout = ViewConfiguration.getDoubleTapTimeout().toLong()
        var pending: Runnable? = null
        view.setOnClickListener {
            val single = pending
            if (single != null) {
                view.removeCallbacks(single)
                pending = null
                listener.onLocateMe(Action.DOUBLE_CLICK)
            } else {
                val click = Runnable { pending = null; listener.onLocateMe(Action.SINGLE_CLICK) }
                pending = click
                view.postDelayed(click, timeout)
            }
        }
    }
}
