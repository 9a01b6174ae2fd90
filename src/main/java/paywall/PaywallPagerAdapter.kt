/*
 * Supplies one PaywallFooterFragment per pager page, each built with the page position and the
 * current paywall, SKU list and purchase listener.
 */
package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.support.BillingViewModel
import com.zendelix.sdk.objects.paywall.Paywall

class PaywallPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    var pageCount: Int = 3
    private var paywall: Paywall? = null
    private var skuData: MutableList<BillingViewModel.BillingSku>? = null
    private var purchaseListener: PurchaseClickListener? = null

    override fun getItem(position: Int): Fragment {
        return PaywallFooterFragment(position, paywall, skuData, purchaseListener)
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page after
     * notifyDataSetChanged, so updateData reaches pages already shown.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    fun updateData(paywall: Paywall, skuData: MutableList<BillingViewModel.BillingSku>) {
        this.paywall = paywall
        this.skuData = skuData
        notifyDataSetChanged()
    }

    /**
     * Only fragments created after this call receive the listener, because it is passed in at
     * construction.
     */
    fun setPurchaseClickListener(listener: PurchaseClickListener) {
        this.purchaseListener = listener
    }

    interface PurchaseClickListener {
        fun onPurchase(subscriptionId: String, offerId: String?)
    }
}
