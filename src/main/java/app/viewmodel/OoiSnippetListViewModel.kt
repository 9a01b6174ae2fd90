/*
 * Supplies a paged list of object snippets to the PagerListViewModel base, built from the
 * DataSource2 stored under the ooi_data_source argument key.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.live.OoiSnippetLiveData
import app.live.PagedLiveData
import app.occupancy.DataSource2
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

public class OoiSnippetListViewModel(application: Application) :
    PagerListViewModel<OoiSnippet>(application) {

    override fun hasDataSource(arguments: Bundle?): Boolean =
        arguments?.getParcelable<DataSource2>("ooi_data_source") != null

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiSnippet>? {
        // Null when that argument is absent, matching hasDataSource returning false.
        return arguments?.getParcelable<DataSource2>("ooi_data_source")?.let {
            OoiSnippetLiveData(getApplication(), 50, it)
        }
    }
}
