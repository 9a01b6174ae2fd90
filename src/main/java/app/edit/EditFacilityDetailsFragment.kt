/*
 * Shows an edit screen for a facility's long text, reachability text, reachability choice,
 * activities and touristic ways, with every starting value read from the argument bundle that
 * newInstance builds. Edits leave through the injected Listener. Text watchers report each change.
 * The activity and touristic-way pickers open as child fragments and answer through the
 * SelectionCallback and SelectionListener methods. Reachability options are fetched from the
 * PlatformDataViewModel and shown in a single-choice dialog tagged "arg_facility_reachability",
 * and onButtonClick handles the click for that tag. The chosen reachability index and title are
 * kept in fields so that the button label and the dialog preselection stay consistent.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import app.live.CategoryFilterType
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import app.viewmodel.PlatformDataViewModel
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce

class EditFacilityDetailsFragment : MapContainerFragment(), TouristicWayPickerDialog.SelectionListener,
        CategoryPickerFragment.SelectionCallback, AlertDialogFragment.ButtonListener
{
	// These are set in onCreateView and are null before that, so every access uses safe calls.
	private var activitiesButton : SelectionButton? = null
	private var reachabilityButton : SelectionButton? = null
	private var touristicWaysButton : SelectionButton? = null

	private lateinit var viewModel : PlatformDataViewModel

	// Starts from the arguments and is replaced in onSelectionChanged. Its ids preselect items
	// when the touristic-way picker opens.
	private var touristicWays : List<PlatformDataObject>? = null
	// Starts from the arguments and is replaced in onCategorySelectionChanged. Its titles
	// preselect entries in the activity picker.
	private var activities : List<Category>? = null
	// Index into the dialog list, where 0 is the "not specified" entry. -1 means no choice has
	// been made here yet, so the reachability object from the arguments decides the label and the
	// preselection.
	private var selectedReachabilityIndex = -1
	// Label for the chosen index. It is null when "not specified" or an invalid entry was picked.
	private var selectedReachabilityTitle : String? = null

	// Every call goes through ?., so events are dropped while no listener is set.
	@BaseFragment.InjectListener
	private var listener : Listener? = null

	override fun onCreate(savedInstanceState : Bundle?)
	{
		super.onCreate(savedInstanceState)

		// Scoped to this fragment, so the reachability source is shared by every click on the
		// reachability button.
		viewModel = ViewModelProvider(this).get(PlatformDataViewModel::class.java)
	}

	override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
	{
		// Activities, reachability and touristic ways start from the creation arguments; only the
		// reachability index and title survive recreation through the saved state.
		val layout = LayoutHolder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container)

		val toolbar = layout.findView<Toolbar>(R.id.toolbar)
		setupToolbar(toolbar)

		val textLongEditText = layout.findEditText(R.id.edit_text_long)
		// The key "LONG" matches FacilityTextKey.LONG.name, which newInstance writes through
		// key.name.
		TextViewHelper.setTextIfUnfocused(textLongEditText, arguments?.getString("LONG"))
		// Each change reports the whole current text under the LONG key.
		textLongEditText?.addTextChangedListener(createTextWatcher(FacilityTextKey.LONG))

		activitiesButton = layout.findView<SelectionButton>(R.id.button_activities)

		val select_it = arguments?.let { BundleUtils.getCategories(it, "arg_activities") }
		activities = select_it
		val category = arguments?.let { BundleUtils.getCategory(it, "arg_category") }
		val selectedReachabilityObject : PlatformDataObject? = BundleUtils.getPlatformDataObject(arguments, "arg_facility_reachability")
		// A saved index of 0 or more takes precedence over the argument object, both for the label
		// below and for the dialog preselection.
		selectedReachabilityIndex = savedInstanceState?.getInt("arg_selected_facility_reachability_index", -1) ?: -1
		selectedReachabilityTitle = savedInstanceState?.getString("arg_selected_facility_reachability_title")

		// display only if id is 4501
		if (category?.id == "4501")
		{
			activitiesButton?.visibility = View.VISIBLE
			// With no activities the subtext is left unset, so the layout's default stays.
			if (select_it != null && select_it.isNotEmpty())
			{
				activitiesButton?.subText = UriBuilder.joinTokens(", ", select_it.map { it.title })
			}
		} else
		{
			activitiesButton?.visibility = View.GONE
		}

		// The click listener passes the current activities to the picker.
		activitiesButton?.setOnClickListener { onActivitiesClick(activities) }

		reachabilityButton = layout.findView<SelectionButton>(R.id.btn_reachability)
		// Example: after the user picks index 2 titled "Ramp" and the screen rotates, the saved
		// index 2 shows "Ramp". A saved index 0 has a null title and shows "". With -1 the
		// argument object's title is shown, or "" when there is none.
		reachabilityButton?.subText = if (selectedReachabilityIndex >= 0) selectedReachabilityTitle ?: "" else selectedReachabilityObject?.title ?: ""
		reachabilityButton?.setOnClickListener {
			onReachabilityClick()
		}

		val textReachabilityEditText = layout.findEditText(R.id.edit_text_ease_access)
		// The key "REACHABILITY" matches FacilityTextKey.REACHABILITY.name as written by
		// newInstance.
		TextViewHelper.setTextIfUnfocused(textReachabilityEditText, arguments?.getString("REACHABILITY"))
		textReachabilityEditText?.addTextChangedListener(createTextWatcher(FacilityTextKey.REACHABILITY))

		touristicWaysButton = layout.findView<SelectionButton>(R.id.button_touristicways)

		touristicWays = arguments?.let { BundleUtils.getPlatformDataObjects(it, "arg_touristic_ways") }

		// Titles are joined with ", ", so two ways titled A and B show "A, B".
		touristicWaysButton?.subText = UriBuilder.joinTokens(", ", touristicWays?.map { it.title })
		touristicWaysButton?.setOnClickListener { onTouristicWaysClick() }

		val view = layout.view

		markInsetsDirty(view)

		return view
	}

	override fun onSaveInstanceState(outState : Bundle)
	{
		// These keys must match the ones read in onCreateView, or the restored label and
		// preselection fall back to the argument object.
		outState.putInt("arg_selected_facility_reachability_index", selectedReachabilityIndex)
		outState.putString("arg_selected_facility_reachability_title", selectedReachabilityTitle)

		super.onSaveInstanceState(outState)
	}

	// The listener field is read at each change rather than captured, so a listener set after the
	// view is created still receives edits.
	private fun createTextWatcher(f : FacilityTextKey) : TextWatcher
	{
		return object : EditableListener()
		{
			override fun onEditableChanged(editable : Editable)
			{
				listener?.onTextChanged(f, editable.toString())
			}
		}
	}

	private fun onTouristicWaysClick()
	{
		// The guard runs before hideKeyboard here, whereas onActivitiesClick hides the keyboard
		// first.
		if (!canExecuteTransaction())
		{
			return
		}
		hideKeyboard()

		val builder = TouristicWayPickerDialog.newBuilder()
				.withTitle(resources.getString(R.string.touristicWays))
				.withAssumeButton(true)
				.withSingleSelect(false)

		// Preselection is by id.
		touristicWays?.apply { builder.withPreselectedItems(asSequence().map { it.id }.toList()) }

		// Adding the transaction to the back stack lets Back return to this screen. The chosen
		// ways come back through onSelectionChanged.
		childFragmentManager.beginTransaction()
				.replace(R.id.fragment_container_sub_module, builder.build())
				.addToBackStack(null)
				.commit()
	}

	private fun onActivitiesClick(list : List<Category>?)
	{
		hideKeyboard()

		val builder = CategoryPickerFragment.createBuilder()
				.setTreeSource(CategoryFilterType.CategoryTypesCompanion.ROUTING_TOUR_TREE)
				.setModuleTitle(resources.getString(R.string.activities))
				.setShowAllInElements(true)
				.setShowAssumeButton(true)
				.setSingleSelect(false)

		list?.apply {
			// Preselection is by title, collected into a set, so duplicate titles collapse into
			// one entry.
			builder.setPreselectedItems(asSequence().map(Category::getTitle).toSet())
		}

		if (canExecuteTransaction())
		{
			childFragmentManager.beginTransaction()
					.replace(R.id.fragment_container_sub_module, builder.build())
					.addToBackStack(null)
					.commit()
		}
	}

	private fun onReachabilityClick()
	{
		// Each click asks the view model again and attaches a new one-time observer.
		val observable = viewModel.reachabilities()
		observeReachabilityOptions(observable)
	}

	private fun observeReachabilityOptions(source : LiveData<List<PlatformDataObject>>)
	{
		// The observer is bound to viewLifecycleOwner, so it does not outlive the fragment's view.
		source.observeOnce(viewLifecycleOwner, this@EditFacilityDetailsFragment::showReachabilityPicker)
	}

	private fun showReachabilityPicker(options : List<PlatformDataObject>?)
	{
		// A null list resets the view model and shows the no-connection toast instead of a dialog.
		if (options == null)
		{
			viewModel.reset()

			Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
			return
		}

		// The "not specified" title is inserted at 0, with a null id inserted at 0 in the next
		// line. Option k therefore sits at k+1 in both lists, and titles and ids stay aligned.
		val titles = options.asSequence().map { it.title }.toMutableList().apply { add(0, getString(R.string.notSpecified)) }
		val ids = options.asSequence().map<PlatformDataObject, String?> { it.id }.toMutableList().apply { add(0, null) }


		val selectedReachabilityObject : PlatformDataObject? = arguments?.let { BundleUtils.getPlatformDataObject(it, "arg_facility_reachability") }

		// Example: options a and b give ids [null, a, b]. An argument object with id b selects 2.
		// An id not in the list gives -1, which is shown as 0 below. No argument object also gives
		// 0.
		val selected = if (selectedReachabilityIndex >= 0) selectedReachabilityIndex
		else selectedReachabilityObject?.let { ids.indexOf(it.id) } ?: 0

		val dialog = AlertDialogFragment.builder()
				.singleChoiceItems(titles, if (selected == -1) 0 else selected)
				.positiveButton(getString(R.string.ok))
				.cancelable(true)
				.itemTags(ids as List<String>)
				.build()

		// This tag must match the branch in onButtonClick, or the click is ignored.
		showDialog(dialog, "arg_facility_reachability")
	}

	override fun onButtonClick(fragment : AlertDialogFragment, which : Int)
	{
		// The dialog is dismissed first, so it closes even when a guard below returns early.
		fragment.dismiss()

		when (fragment.tag)
		{
			"arg_facility_reachability" ->
			{
				val ids = fragment.dialogTags
				val titles = fragment.dialogItems

				if (ids == null)
				{
					return
				}

				if (titles == null)
				{
					return
				}

				// Tags and items must line up one to one, because the id and the title are read at
				// the same position.
				if (ids.size != titles.size)
				{
					return
				}

				if (which < 0 || which >= titles.size)
				{
					return
				}
				// At which 0 the id is the null tag of the "not specified" entry.
				val reachability = PlatformDataObject.builder().id(ids[which]).title(fragment.dialogItems?.get(which)).build()

				// Only a valid object above index 0 becomes the label. Index 0 clears the label
				// and the saved title.
				val selectedReachabilityObject : PlatformDataObject? = if (reachability.isValid && which > 0)
				{
					reachability
				} else null

				reachabilityButton?.subText = selectedReachabilityObject?.title
				selectedReachabilityTitle = selectedReachabilityObject?.title
				// The index is stored even for 0, so the next dialog preselects "not specified"
				// instead of the argument value.
				selectedReachabilityIndex = which

				// The listener receives the built object even for index 0 or an invalid entry.
				listener?.onReachabilityChanged(reachability)
			}
		}
	}

	// Called by the touristic-way picker. The new list replaces the old one, so the next opening
	// preselects exactly these ids.
	override fun onSelectionChanged(touristicWays : List<PlatformDataObject>)
	{
		touristicWaysButton?.subText = UriBuilder.joinTokens(", ", touristicWays.map { it.title })

		this.touristicWays = touristicWays

		listener?.onTouristicWaysChanged(touristicWays)
	}

	// Called by the category picker. The stored list feeds the title preselection on the next
	// opening.
	override fun onCategorySelectionChanged(activities : List<CategoryTree>)
	{
		activitiesButton?.subText = UriBuilder.joinTokens(", ", activities.map { it.title })

		this.activities = activities

		listener?.onActivitiesChanged(activities)
	}

	// Receives every edit as it happens. There is no separate save step in this class.
	interface Listener
	{
		fun onTextChanged(key : FacilityTextKey, text : String)
		fun onActivitiesChanged(activities : List<Category>)
		fun onReachabilityChanged(reachabilityType : PlatformDataObject)
		fun onTouristicWaysChanged(touristicWays : List<PlatformDataObject>)
	}

	companion object
	{
		@JvmStatic
		fun fromFacility(facility : Facility) : EditFacilityDetailsFragment = newInstance(toTextMap(facility.texts), facility.activities, facility.category, facility.touristicWays, facility.reachabilityType, facility.texts?.reachabilityText)

		// Null texts are dropped. Example: long "abc" with no reachability text gives
		// {LONG="abc"}, so onCreateView reads null for "REACHABILITY".
		private fun toTextMap(texts : Texts?) : Map<FacilityTextKey, String>
		{
			val map = mapOf<FacilityTextKey, String?>(
					FacilityTextKey.LONG to texts?.long,
					FacilityTextKey.REACHABILITY to texts?.reachabilityText)

			// The !! cannot fail, because null values were filtered out just before.
			return map.filterValues { value -> value != null }
					.mapValues { (_, value) -> value!! }
		}

		@JvmStatic
		fun newInstance(textValues : Map<FacilityTextKey, String>, categories : List<Category>, category : Category?, touristicWays : List<PlatformDataObject>, reachabilityType : PlatformDataObject?, reachabilityText : String?) : EditFacilityDetailsFragment
		{
			val args = Bundle()
			args.putInt("module_title_id", R.string.details)
			// Keys are enum names such as "LONG", which onCreateView reads back.
			textValues.forEach { args.putString(it.key.name, it.value) }

			BundleUtils.putCategories(args, "arg_activities", categories)
			BundleUtils.putPlatformDataObjects(args, "arg_touristic_ways", touristicWays)
			BundleUtils.put(args, "arg_category", category)
			BundleUtils.put(args, "arg_facility_reachability", reachabilityType)
			args.putString("arg_facility_reachability_text", reachabilityText)


			val fragment = EditFacilityDetailsFragment()
			fragment.setArguments(args)
			return fragment
		}
	}
}
