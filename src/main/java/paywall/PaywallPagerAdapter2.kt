/*
 * Supplies a fixed count of paywall pages, each a PaywallContentFragment built from the same
 * shared panels, paywall, offer SKU data and trial flag plus its own position. updateContent
 * replaces that shared state and calls notifyDataSetChanged. Because getItemPosition reports every
 * page as gone, the pager then recreates each page with the new values.
 */
package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.platformdata.ValueHelpText

import app.support.BillingViewModel

class PaywallPagerAdapter2(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private var panels: List<ValueHelpText>? = null
    private var paywall: Paywall? = null
    private var offerSkuData: List<BillingViewModel.BillingSku>? = null
    private var showTrialBanner: Boolean? = null
    private var numberOfPages = 3 //By default show 3 pages


    /**
     * Pages created before the first updateContent call receive null for every data argument.
     */
    override fun getItem(position: Int): Fragment = PaywallContentFragment(panels, paywall, position, offerSkuData, showTrialBanner)

    /**
     * Updates the content shown by the pages
     */
    fun updateContent(
        panels: List<ValueHelpText>,
        paywall: Paywall,
        offerSkuData: List<BillingViewModel.BillingSku>?,
        showTrialBanner: Boolean?
    ) {
        this.panels = panels
        this.paywall = paywall
        this.offerSkuData = offerSkuData
        this.showTrialBanner = showTrialBanner
        notifyDataSetChanged()
    }

    override fun getCount(): Int = numberOfPages

    override fun getItemPosition(f: Any): Int {
        // -2 = PagerAdapter.POSITION_NONE, so pages are recreated
        // whenever notifyDataSetChanged is called
        return -2
    }
}
