/*
 * Supplies a paged OoiDetailed list whose source comes from a DataSource2 parcelable stored in the
 * arguments under "ooi_data_source".
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.live.OoiPagerViewModel
import app.live.PagedLiveData
import app.occupancy.DataSource2
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoiDetailedViewModel(application: Application) :
    PagerListViewModel<OoiDetailed>(application) {

    override fun hasDataSource(arguments: Bundle?): Boolean = dataSourceOf(arguments) != null

    /**
     * Returns null when the arguments lack that parcelable, in line with hasDataSource; otherwise
     * it builds an OoiPagerViewModel with 10 and the source.
     */
    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiDetailed>? {
        return dataSourceOf(arguments)?.let {
            OoiPagerViewModel(getApplication<Application>(), 10, it)
        }
    }

    companion object {

        private fun dataSourceOf(arguments: Bundle?): DataSource2? =
            arguments?.getParcelable("ooi_data_source")
    }
}
