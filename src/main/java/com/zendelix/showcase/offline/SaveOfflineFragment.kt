package com.zendelix.showcase.offline

/**
 * The full-screen area picker under the name the map ([com.zendelix.showcase.map.MapFragment] follows its visibility
 * to switch to offline selection mode) and the search page ([MapSavingDialogFragment]) give it: the first commit's
 * [OfflineEvents], which lets the user choose the area and starts [SaveOfflineService] for it.
 */
class SaveOfflineFragment : OfflineEvents()
