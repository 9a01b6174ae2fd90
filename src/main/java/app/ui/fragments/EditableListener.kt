package app.ui.fragments

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * Text watcher that reports an edit once typing has paused for [delayMillis]; [flush] (or
 * [commit]) reports a pending edit at once. Subclasses override the callback they need.
 */
abstract class EditableListener @JvmOverloads constructor(private val delayMillis: Long = 500L) : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Editable? = null
    private val deliver = Runnable { flush() }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        pending = s
        handler.removeCallbacks(deliver)
        handler.postDelayed(deliver, delayMillis)
    }

    fun flush() {
        val editable = pending ?: return
        pending = null
        handler.removeCallbacks(deliver)
        onTextEdited(editable)
        onEditableChanged(editable)
        onEdited(editable)
        onTextChanged(editable)
    }

    fun commit() = flush()

    /** Drops a pending edit without reporting it. */
    fun pause() {
        pending = null
        handler.removeCallbacks(deliver)
    }

    open fun onTextEdited(editable: Editable) {}

    open fun onEditableChanged(editable: Editable) {}

    open fun onEdited(editable: Editable) {}

    open fun onTextChanged(s: Editable) {}
}
