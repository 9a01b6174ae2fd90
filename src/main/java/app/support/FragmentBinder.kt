/*
 * Declares one step that binds a BaseFragment to a BillingViewModel.
 */
package app.support

import com.zendelix.showcase.framework.BaseFragment

interface FragmentBinder {

    fun bind(fragment: BaseFragment, viewModel: BillingViewModel)

}
