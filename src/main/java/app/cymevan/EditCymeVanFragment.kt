/*
 * Lists the user's privacy zones in a grid and lets the user delete each one after a confirmation
 * dialog. The fragment observes the user from PrivateZoneViewModel and passes the zone list to the
 * PaywallExperiment adapter on every change. The adapter's delete callback opens an
 * AlertDialogFragment whose tags carry the zone hash, and onButtonClick reads that hash back to
 * call removeZone. On a first load without saved state, an empty zone list sends the user straight
 * to EditPrivateZoneFragment.
 */
package app.cymevan

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.RecyclerConfig
import app.binding.LayoutHolder
import app.menu.Navigator
import app.adapters.DividerDecoration
import app.viewmodel.PrivateZoneViewModel
import dialog.AlertDialogFragment

class EditCymeVanFragment : MapContainerFragment(), Observer<User?>, AlertDialogFragment.ButtonListener {
	private lateinit var viewModel: PrivateZoneViewModel
	private var adapter: PaywallExperiment? = null
	private var recyclerView: RecyclerView? = null
	/**
	 * True only for a fresh creation with no saved state; onChanged clears it after the first
	 * emission, so the automatic jump to the add screen happens at most once per creation.
	 */
	private var isFirstLoad: Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
		isFirstLoad = savedInstanceState == null
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val holder = LayoutHolder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container)

		setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

		recyclerView = holder.findView<RecyclerView>(R.id.recycler_view)?.also {
			// The adapter is assigned further down, so on first creation it is still null here and
			// one span is used until the adapter's span count is applied below.
			it.layoutManager = GridLayoutManager(requireContext(), adapter?.spanCount() ?: 1)
			it.addItemDecoration(
				DividerDecoration(
					requireContext(), RecyclerConfig.newBuilder()
						.setSpacing(4)
						.build()
				)
			)
		}
		// Delete taps in the adapter reach showDeleteDialog with the zone hash, and the grid's
		// span count is then switched to the adapter's value.
		adapter = PaywallExperiment(requireActivity())
			.also { it.setOnDeleteListener(this::showDeleteDialog) }
			.apply {
				recyclerView?.adapter = this
				(recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = spanCount()
			}

		markInsetsDirty(holder.view)

		return holder.view
	}

	/**
	 * The hash travels as a string in the dialog tags because onButtonClick only gets the dialog
	 * back and parses its first tag with toInt.
	 */
	private fun showDeleteDialog(privateZoneHash: Int) {
		AlertDialogFragment.builder()
			.title(getString(R.string.delete_from_account))
			.message(getString(R.string.delete_privacy_zone))
			.positiveButton(getString(R.string.ok))
			.negativeButton(getString(R.string.cancel))
			.tags(listOf(privateZoneHash.toString()))
			.build()
			.also { showDialog(it, DELETE_PRIVATE_ZONE_DIALOG_TAG) }
	}

	override fun onChanged(user: User?) {
		adapter?.setItems(user?.accountSettings?.cymeVan ?: listOf())

		// Example: a fresh creation whose user has a null or empty cymeVan opens the add screen.
		// After a rotation savedInstanceState is non-null, so isFirstLoad starts false and the
		// empty list just stays shown.
		if (isFirstLoad && user?.accountSettings?.cymeVan.isNullOrEmpty()) {
			Navigator.openFragment(this, EditPrivateZoneFragment.newInstance())
		}
		isFirstLoad = false
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel.getUser().observe(lifecycleOwner, this)
	}

	override fun onButtonClick(alertDialogFragment: AlertDialogFragment, buttonIndex: Int) {
		// Any button dismisses the matching dialog, but only the positive one deletes, and only
		// when the first tag parses as an Int.
		if (DELETE_PRIVATE_ZONE_DIALOG_TAG == alertDialogFragment.tag) {
			alertDialogFragment.dismiss()
			if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
				alertDialogFragment.dialogTags?.also {
					it.firstOrNull()?.toInt()?.also { privateZoneHash ->
						viewModel.removeZone(privateZoneHash)
					}
				}
			}
		}
	}

	companion object Factory {
		private const val DELETE_PRIVATE_ZONE_DIALOG_TAG = "delete_private_zone_tag"

		@JvmStatic
		fun newInstance(): EditCymeVanFragment {
			val args = Bundle()

			args.putInt("module_title_id", R.string.title_privacy_privacyZones)
			args.putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)

			return EditCymeVanFragment().also { it.arguments = args }
		}
	}
}
