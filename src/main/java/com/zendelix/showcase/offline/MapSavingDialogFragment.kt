package com.zendelix.showcase.offline

/** Opens the selection of a map area to save offline. */
object MapSavingDialogFragment {
    @JvmStatic
    fun newInstance(): SaveOfflineFragment = SaveOfflineFragment()
}
