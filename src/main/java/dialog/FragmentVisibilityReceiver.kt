package dialog

import android.content.IntentFilter
import kotlin.jvm.JvmStatic

/** Follows when a screen of one class is shown or hidden, from the broadcasts of [DialogReceiver]. */
abstract class FragmentVisibilityReceiver : DialogReceiver() {
    abstract fun onShown()

    abstract fun onHidden()

    override fun onDialogShown() = onShown()

    override fun onDialogDismissed() = onHidden()

    companion object {
        /** The filter for all shown and dismissed broadcasts of [fragmentClass], whatever their tag. */
        @JvmStatic
        fun getIntentFilter(fragmentClass: Class<*>): IntentFilter = IntentFilter().apply {
            addAction(ACTION_DIALOG_SHOWN)
            addAction(ACTION_DIALOG_DISMISSED)
            addDataScheme("dialog")
            addDataAuthority(fragmentClass.name, null)
        }
    }
}
