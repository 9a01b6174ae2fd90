/*
 * A property delegate that mirrors the selected snippet into the view model's
 * selectedSnippetLiveData as a pair of snippet and offline map data.
 */
package app.viewmodel

import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SnippetObserver : ObservableProperty<OtherSnippet?> {

    private val viewModel: OfflineMapViewModel

    constructor(value: OtherSnippet?, viewModel: OfflineMapViewModel) : super(value) {
        this.viewModel = viewModel
    }

    override fun afterChange(property: KProperty<*>, oldValue: OtherSnippet?, newValue: OtherSnippet?) {
        val snippetData = newValue?.data as? OfflineMapSnippetData
        // A snippet whose data is not OfflineMapSnippetData clears the selection just like null.
        viewModel.selectedSnippetLiveData().value = if (newValue == null || snippetData == null) {
            null
        } else {
            newValue to snippetData
        }
    }

}
