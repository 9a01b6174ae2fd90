/*
 * Edits one Facility through a FacilityLoader view model. bindData fills two location fields, a
 * category button, a signpost button, a responsibles button and an embedded document list from the
 * loaded facility. Each sub-screen callback goes through viewModel.edit to a companion update
 * function, which gets the Facility.Builder and the current Facility. For a facility still missing
 * a point or a titled category, bindData and onFragmentReady chain the category and geometry
 * pickers, steered by two forward flags and awaitingPoint. The forward flags survive recreation,
 * and stopped keeps handleNavigationBack from reopening the pickers once the screen is closed or
 * saved.
 */
package app.fragments

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import app.categorypicker.CategoryPickerFragment.SelectionCallback
import app.edit.DocumentEditFragment
import app.edit.EditFacilityDetailsFragment
import app.edit.FacilityTextKey
import app.edit.SignpostEditFragment
import app.edit.SignpostEditFragment.PoleDimension
import app.edit.SignpostEditFragment.SignpostField
import app.edit.TouristicWayPickerDialog
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import app.live.CategoryFilterType
import app.live.OoiEditLiveData
import app.shell.PdfDialogFragment
import app.almerix.UserSelectionFragment
import app.ui.fragments.ColorUtils
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.FacilityLoader
import app.viewmodel.UserViewModel2
import app.display.DimensionUtils
import kotlinx.coroutines.launch
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.signpostInfoBuilder as toSignpostInfoBuilder
import app.extensions.poleBuilder as toPoleBuilder
import app.extensions.textsBuilder as toTextsBuilder
import kotlin.jvm.JvmStatic

/**
 * Implements the listener interfaces of each sub-screen it opens (geo picker, category picker,
 * details, signpost, user selection, documents, touristic ways), so all of their results arrive
 * here and turn into builder edits.
 */
class EditFacilityModuleFragment :
    OoiEditFragment<Facility, Facility.Builder>(),
    GeoPickerFragment.GeoPickerListener, SelectionCallback, EditFacilityDetailsFragment.Listener, SignpostEditFragment.Listener,
    UserSelectionFragment.SelectionListener, DocumentEditFragment.Listener, TouristicWayPickerDialog.SelectionListener, BaseFragment.FragmentCallback {

    /**
     * Disabled and dimmed in onCreateView, so it only shows the value bindData writes. Unlike the
     * label field, no text watcher writes it back.
     */
    private var locationNumberEdit: EditText? = null
    /**
     * Edits are written back to the builder through the text watcher registered in onCreateView.
     */
    private var locationLabelEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null

    /**
     * Looked up by tag before it is created, so a recreated view reuses the instance the child
     * fragment manager restored instead of adding a second one.
     */
    private var documentsFragment: DocumentEditFragment? = null

    /**
     * Set when the geo picker reports a null geometry and cleared in onFragmentReady. While it is
     * true, the geo picker branches there reload the facility instead of popping the child back
     * stack.
     */
    private var awaitingPoint = false

    /**
     * Set by closeWithoutSaving and onSavedAndClosed. handleNavigationBack checks it so a closing
     * screen does not reopen the category and geometry pickers.
     */
    private var stopped = false

    override val deleteDialogMessage get() = R.string.alert_delete_facility_text

    override val savedToastMessage get() = R.string.alert_facility_success_text

    override fun createViewModel(): AsyncDataViewModel<Facility, Facility.Builder> {
        // Scoped to this fragment, so the loader and its pending edits live as long as this
        // fragment's ViewModelStore.
        return ViewModelProvider(this)[FacilityLoader::class.java]
    }

    override val customLayoutId: Int get() = R.layout.layout_edit_facility

    override fun refreshToolbarState() {
        super.refreshToolbarState()
        // Runs after the base refresh, so the navigation icon update is applied to the state the
        // base class just set.
        updateNavigationIcon()
    }

    /**
     * shouldNavigateUp, autoCloseOnSingleSelect and preselectItems are all read back by callers.
     * onFragmentReady checks shouldNavigateUp to decide whether the geometry picker follows.
     * bindData and handleNavigationBack turn preselection off so the picker opens empty.
     */
    private fun showCategoryPicker(shouldNavigateUp: Boolean = false, autoCloseOnSingleSelect: Boolean = true, preselectItems: Boolean = true) {
        val builder = CategoryPickerFragment.createBuilder()
            .setTreeSourceOptions(CategoryFilterType.CategoryTypesCompanion.FACILITY_TREE, true, false)
            .setModuleTitle(resources.getString(R.string.activities))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(
                true,
                autoCloseOnSingleSelect
            )
            .setShouldNavigateUp(shouldNavigateUp)

        if (preselectItems) {
            // Only the current category is preselected, as a one-element id set. With no data or
            // no category, nothing is preselected.
            viewModel.data.value?.category?.let { builder.setPreselectedItems(CollectionUtils.wrapInSet(it.id)) }
        }

        showSubModule(builder.build())
    }

    private fun onCategoryClick(view: View?) {
        // Navigating up means onFragmentReady will not chain the geometry picker after this manual
        // category change.
        showCategoryPicker(shouldNavigateUp = true)
    }

    private fun onDetailsClick(view: View?) {
        viewModel.data.value?.let {
            // Only non-null texts enter the map. Example: a long text and no reachability text
            // gives a one-entry map holding FacilityTextKey.LONG. Null lists are passed on as
            // empty lists.
            showSubModule(EditFacilityDetailsFragment.newInstance(
                listOfNotNull(it.texts?.long?.let { t -> FacilityTextKey.LONG to t }, it.texts?.reachabilityText?.let { t -> FacilityTextKey.REACHABILITY to t }).toMap(),
                it.activities.orEmpty(), it.category, it.touristicWays.orEmpty(), it.reachabilityType, it.texts?.reachabilityText))
        }
    }

    private fun onSignpostClick(view: View?) {
        viewModel.data.value?.let {
            // Passes the whole current facility. Nothing opens while no data has loaded.
            showSubModule(SignpostEditFragment.newInstance(it))
        }
    }

    private fun onResponsiblesClick(view: View?) {
        // Returns without opening anything when a fragment transaction cannot run now, for example
        // after the state has been saved.
        if (!this.canExecuteTransaction()) {
            return
        }

        hideKeyboard()

        // Multi-select, preselected with the ids of the current responsible persons. Null ids are
        // dropped, and without data or persons the set is empty. The result comes back through
        // onResponsiblesChanged.
        val selectionFragment = UserSelectionFragment.createBuilder()
            .setTitle(resources.getString(R.string.assigned_persons))
            .setShowAssumeButton(true)
            .setSingleSelect(false)
            .setPreselectedItems(viewModel.data.value?.responsiblePersons?.map { it.id }?.filterNotNull()?.toSet().orEmpty())
            .build()
        // Opens in the sub-module container and goes on the child back stack, so back returns to
        // this form.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, selectionFragment)
            .addToBackStack(null)
            .commit()
    }

    // BaseFragment.FragmentCallback

    override fun onFragmentReady(fragment: BaseFragment) {
        // The branches run in order and only the first match applies. A category picker that
        // becomes ready while the facility has no point pops the parent back stack down to the
        // entry just below this module's own entry.
        if (fragment is CategoryPickerFragment && viewModel.data.value?.point == null) {
            // Hand the name of the back stack entry below this module's own entry to the delegate
            var i = parentFragmentManager.backStackEntryCount - 1
            // Walks from the top entry down. If this module's entry is the bottom one (index 0),
            // nothing is popped and the loop runs out.
            while (i > -1) {
                if (parentFragmentManager.getBackStackEntryAt(i).name == EditFacilityModuleFragment::class.java.name) {
                    if (i > 0) {
                        delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                        break
                    }
                }
                --i
            }
        } else if (fragment is CategoryPickerFragment && viewModel.data.value?.point != null && !fragment.shouldNavigateUp) {
            // Continue with the geometry picker
            onEditGeometry()
        } else if (fragment is GeoPickerFragment && viewModel.data.value?.point != null && !awaitingPoint) {
            // Pop the child back stack once this fragment is resumed
            lifecycleScope.launch {
                // The pop waits until this fragment is resumed, because fragment transactions
                // cannot be committed after the state has been saved.
                withResumed {
                    childFragmentManager.popBackStack()
                }
            }
        } else if (fragment is GeoPickerFragment && viewModel.data.value?.point != null && childFragmentManager.backStackEntryCount > 0) {
            // The point has arrived, so awaitingPoint is cleared. The loader reloads and the view
            // model's close action is reset so that the next bind starts from the reloaded facility.
            awaitingPoint = false

            (viewModel as? FacilityLoader)?.reload()
            // The reset comes after the reload request, so the close action is reset while the
            // reload is pending.
            viewModel.resetCloseAction()
        } else if (fragment is GeoPickerFragment && viewModel.data.value?.point != null && childFragmentManager.backStackEntryCount == 0) {
            // Nothing is on the child back stack here, so only the flag is cleared.
            awaitingPoint = false
        } else if (awaitingPoint && forwardToCategoryPicker && !forwardToGeometryPicker) {
            // Reached for any fragment type when awaitingPoint is still set, category forwarding
            // is pending and geometry forwarding is not.
            awaitingPoint = false
            (viewModel as? FacilityLoader)?.reload()
            viewModel.resetCloseAction()
        }

        // Runs after the branches above, whichever one matched.
        super.onFragmentReady(fragment)
    }

    override fun bindData(data: Facility?) {
        if (data != null) {

            // Show the geo picker only when the facility has no point yet
            val showGeoPicker = data.point == null && !viewModel.isNewItem && forwardToGeometryPicker

            // Show the category picker when the facility has category 4502 without a title
            val showCategoryPicker = viewModel.data.value?.category?.id == "4502"
                    && viewModel.data.value?.category?.title.let { it.isNullOrEmpty() }
                    && !viewModel.isNewItem && forwardToCategoryPicker

            // Rearms geometry forwarding for a later bind. Example: an existing facility without a
            // point whose flag was cleared when the picker first opened gets the flag back, so the
            // next bindData opens the geo picker again.
            if (!showCategoryPicker && !showGeoPicker && data.point == null) {
                forwardToGeometryPicker = true
            }

            // Load fields
            TextViewHelper.setTextIfUnfocused(locationNumberEdit, data.locationNumber)
            // Focused fields keep the user's typing, so rebinding after each builder edit does not
            // overwrite text under the cursor.
            TextViewHelper.setTextIfUnfocused(locationLabelEdit, data.locationLabel)

            // Set category

            categoryButton?.setSubText(data.category?.title)

            // A facility without a category has no icon to load.
            val icon = data.category?.icon
            // Parsed once, outside the Glide callback, and applied as a tint when the icon
            // drawable arrives.
            val colorInt = ColorUtils.parseColor(icon?.color)

            val iconId = icon?.id
            // The target size is 24dp converted to pixels for this device. When there is no icon
            // id, the button keeps whatever image it already had.
            val defaultSize = DimensionUtils.dpToPixelSize(requireContext(), 24f)

            if (iconId != null) {
                OAGlide.with(this)
                    .load(OAImage.builder(iconId).build())
                    .into(object : SimpleTarget<Drawable>(defaultSize, defaultSize) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            // Runs asynchronously. categoryButton may already be null here, so the
                            // safe call is needed.
                            categoryButton?.setImageDrawable(resource, colorInt)
                        }
                    })
            }

            // The signpost button is only shown for the signpost category

            signpostButton?.isVisible = data.category?.id == FACILITY_SIGNPOST_CATEGORY_ID

            // Present the category picker or the geometry picker when needed

            if (showCategoryPicker) {
                // The flag is cleared before the picker opens, so a rebind during the transaction
                // cannot open it twice. Both pickers are never opened in the same bind, and the
                // category picker wins.
                forwardToCategoryPicker = false
                showCategoryPicker(autoCloseOnSingleSelect = false, preselectItems = false)
            } else if (showGeoPicker) {
                forwardToGeometryPicker = false
                onEditGeometry()
            }

            // Set responsible persons
            responsiblesButton?.setSubText(data.responsiblePersons?.joinToString { it.getUserTitle() })

            // Documents
            documentsFragment?.setDocuments(data.documents)
        }
    }

    override fun onDocumentAction(fragment: DocumentEditFragment, documentId: String, action: DocumentEditFragment.Action) {
        // Returns silently when there is no data, when the view model is not a FacilityLoader, or
        // when no document has the given id.
        val facility = viewModel.data.value ?: return
        val loader = viewModel as? FacilityLoader ?: return

        val document = facility.documents?.firstOrNull { it.id == documentId } ?: return
        when (action) {
            DocumentEditFragment.Action.VIEW -> {
                showDialog(PdfDialogFragment.newInstance(document), "pdf_dialog_fragment")
            }
            DocumentEditFragment.Action.REMOVE -> {
                // The loader updates the data, and the change reaches the list through bindData
                // and setDocuments.
                loader.removeDocument(document)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates customLayoutId. A null root ends setup before any view lookup.
        val root = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val holder = LayoutHolder(root)

        toolbar?.setNavigationIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp))
        rightButton?.isVisible = false

        locationNumberEdit = holder.findEditText(R.id.edit_text_facility_location_number)
        locationLabelEdit = holder.findEditText(R.id.edit_text_facility_location_label)
        val maxEditTextLimit = 200
        // A single filter array is shared by both fields. It caps input at 200 characters,
        // matching the counters set below.
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxEditTextLimit))
        locationNumberEdit?.filters = filters
        locationLabelEdit?.filters = filters
        with(holder.findView<FloatingLabelLayout>(R.id.edit_text_facility_location_label)) {
            isCounterEnabled = true
            counterMaxLength = maxEditTextLimit
        }
        with(holder.findView<FloatingLabelLayout>(R.id.edit_text_facility_location_number)) {
            isCounterEnabled = true
            counterMaxLength = maxEditTextLimit
            alpha = 0.5f
            isEnabled = false
        }

        // Every change goes into the builder, and the rebind that follows leaves this focused
        // field alone.
        registerTextWatcher(locationLabelEdit, object : EditableListener() {
            override fun onEditableChanged(editable: Editable) {
                viewModel.edit {
                    locationLabel(editable.toString())
                }
            }
        })

        categoryButton = holder.findView(R.id.button_facility_category)
        categoryButton?.setOnClickListener { onCategoryClick(it) }

        holder.findView<SelectionButton>(R.id.button_facility_details)?.apply {
            setSubText(
                listOf(
                    getString(R.string.description),
                    getString(R.string.activities)
                ).joinToString()
            )
            setOnClickListener { onDetailsClick(it) }
        }

        signpostButton = holder.findView(R.id.button_facility_signpost)
        signpostButton?.setOnClickListener { onSignpostClick(it) }

        responsiblesButton = holder.findView(R.id.btn_responsibles)
        responsiblesButton?.setStartImage(R.drawable.ic_user_24dp)
        responsiblesButton?.setOnClickListener {
            onResponsiblesClick(it)
        }

        documentsFragment = childFragmentManager.findFragmentByTag("edit_documents_fragment") as? DocumentEditFragment
        // Adds the document fragment only when no instance was restored, a transaction can run
        // now, and the layout has the container.
        if (this.canExecuteTransaction() && documentsFragment == null && holder.findView<View>(R.id.edit_documents_fragment_container) != null) {
            documentsFragment = DocumentEditFragment.newInstance(getString(R.string.document))
            documentsFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.edit_documents_fragment_container, it, "edit_documents_fragment")
                    .commit()
            }
        }

        // Apply a category passed in the arguments
        val preselected = BundleUtils.getCategory(arguments, "category")
        // A category passed through create() is written into the builder once, when the view is
        // first created.
        if (preselected != null) {
            // Removed before the edit, so a later onCreateView on the same instance does not apply
            // the category again over the user's choice.
            arguments?.remove("category")
            // Inside edit, this is the Facility.Builder and it is the current Facility. Every
            // update function in the companion takes them in that order.
            viewModel.edit { updateCategory(preselected, this, it) }
        }

        return holder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both flags are written here and read in onCreate. Each read falls back to true when
        // there is no saved state.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        // Saved before super, so both keys are in the bundle the base class writes.
        outState.putBoolean("forward_to_category_picker", forwardToCategoryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun onDocumentPicked(fragment: DocumentEditFragment, uri: Uri) {
        val loader = viewModel as? FacilityLoader ?: return

        // observeOnce takes only one user value, so each picked URI adds at most one document.
        UserViewModel2.getUserFromFragment(this).observeOnce(lifecycleOwner) { user ->
            loadDocumentForUser(loader, uri, user)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getBoolean without a default gives false for a missing key, so true is used only
        // when savedInstanceState is null.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean("forward_to_category_picker") ?: true
    }

    // Callback from category picker fragment

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // Only a single selection changes the category. An empty list or several categories leave
        // the builder as it is, and updateFirstCategory relies on this for its index 0.
        if (selectedCategories.size == 1) {
            viewModel.edit { updateFirstCategory(selectedCategories, this, it) }
        }
    }

    override fun closeWithoutSaving() {
        // Set before super, so a handleNavigationBack started during the close already sees it.
        stopped = true
        super.closeWithoutSaving()
    }

    override fun onSavedAndClosed() {
        // The 'stopped' flag keeps handleNavigationBack() from showing the category/geometry picker
        stopped = true
        super.onSavedAndClosed()
    }

    /**
     * Two listener interfaces report touristic ways, the details screen and the picker dialog.
     * Both replace the whole list through the same update.
     */
    override fun onTouristicWaysChanged(touristicWays: List<PlatformDataObject>) {
        viewModel.edit { updateTouristicWays(touristicWays, this, it) }
    }

    override fun onSelectionChanged(touristicWays: List<PlatformDataObject>) {
        viewModel.edit { updateTouristicWays(touristicWays, this, it) }
    }

    override fun onActivitiesChanged(activities: List<Category>) {
        viewModel.edit { updateActivities(activities, this, it) }
    }

    override fun onReachabilityChanged(reachabilityType: PlatformDataObject) {
        viewModel.edit { updateReachability(reachabilityType, this, it) }
    }

    override fun onTextChanged(key: FacilityTextKey, text: String) {
        when (key) {
            // Each text key updates only its own text inside the facility's texts.
            FacilityTextKey.LONG -> viewModel.edit { updateLongText(text, this, it) }
            FacilityTextKey.REACHABILITY -> viewModel.edit { updateReachabilityText(text, this, it) }
            else -> {}
        }
    }

    /**
     * Pole, footing and mounting types all go into the pole of the signpost info.
     */
    override fun onSignpostDataChanged(key: SignpostField, data: PlatformDataObject?) {
        viewModel.edit { updateSignpostInfo(key, data, this, it) }
    }

    /**
     * A null value is stored as 0. See updatePoleDimension.
     */
    override fun onPoleDimensionChanged(key: PoleDimension, value: Int?) {
        viewModel.edit { updatePoleDimension(key, value, this, it) }
    }

    override fun onResponsiblesChanged(responsibles: List<UserSnippet>) {
        viewModel.edit { updateResponsiblePersons(responsibles, this, it) }
    }

    // Callback from geo picker fragment

    override fun onGeometryChanged(fragment: GeoPickerFragment, geoJson: GeoJson?) {
        if (geoJson == null) {
            // No point selected
            awaitingPoint = true
            return
        }

        // Only geoJson.point goes into the builder, and any other part of the GeoJson is dropped.
        viewModel.edit { updatePoint(geoJson, this, it) }
    }

    override fun onEditGeometry() {
        viewModel.data.value?.let { facility ->
            // The selected category is passed to the picker for the drawing mode
            val geoPickerFragment = GeoPickerFragment.create(GeoPickerFragment.GeometryType.POINT, facility.point, null, null, null, false, false, facility.category)
            // Makes this fragment the target, so the picker can reach this fragment as its
            // listener.
            geoPickerFragment.setTargetFragment(this, 0)
            delegate.openFragmentWithTransitions(geoPickerFragment, null)
        }
    }

    override fun handleNavigationBack() {
        // Without an id and while not closed, the category picker and the geometry picker are shown again
        if ((viewModel.data as OoiEditLiveData<Facility>).ooiId == null && viewModel.data.value != null && !stopped) {
            showCategoryPicker(shouldNavigateUp = false, preselectItems = false)
            onEditGeometry()
        } else {
            super.handleNavigationBack()
        }
    }

    companion object {

        /**
         * Compared with the bound category id to decide whether the signpost button is visible.
         */
        private const val FACILITY_SIGNPOST_CATEGORY_ID = "4501"

        private fun UserSnippet.getUserTitle(): CharSequence {
            // The title must not be null. bindData calls this for every responsible person.
            return title!!
        }

        @JvmStatic
        fun openForOoi(ooiId: String?): EditFacilityModuleFragment {
            // Same as create with only an id, so no category is preselected.
            return create(ooiId)
        }

        @JvmStatic
        fun create(ooiId: String? = null, category: Category? = null): EditFacilityModuleFragment {
            return EditFacilityModuleFragment().apply {
                // module_title_id is always set. ooi_id and category are added only when given,
                // and onCreateView consumes the category on first view creation.
                arguments = Bundle().also {
                    it.putInt("module_title_id", R.string.facilityLocation)
                    if (ooiId != null) {
                        it.putString("ooi_id", ooiId)
                    }
                    if (category != null) {
                        BundleUtils.put(it, "category", category)
                    }
                }
            }
        }

        private fun buildDocumentMeta(uri: Uri, user: User?, loader: FacilityLoader, document: Document?) {
            // A null document from fetchUri adds nothing.
            if (document == null) {
                return
            }

            // Example: a URI whose last path segment is plan.pdf gives the document the title
            // plan.pdf. Author and source come from the user's meta, and are null when there is no
            // user or meta.
            document.newBuilder()
                .title(uri.lastPathSegment)
                .meta(
                    Meta.builder()
                        .author(user?.meta?.author)
                        .source(user?.meta?.source)
                        .build()
                )
                .build()
                .also { loader.addDocument(it) }
        }

        private fun loadDocumentForUser(loader: FacilityLoader, uri: Uri, user: User?) {
            // The callback runs whenever fetchUri hands back its result, and the document is added
            // to the loader from there.
            loader.fetchUri(uri.toString()) {
                buildDocumentMeta(uri, user, loader, it)
            }
        }

        private fun updatePoint(
            geoJson: GeoJson,
            builder: Facility.Builder,
            facility: Facility
        ) {
            builder.point(geoJson.point)
        }

        private fun updateCategory(category: Category, builder: Facility.Builder, facility: Facility) {
            builder.category(category)
        }

        private fun updateActivities(
            activities: List<Category>,
            builder: Facility.Builder,
            facility: Facility
        ) {
            builder.activities(activities)
        }

        private fun updateReachabilityText(
            text: String,
            builder: Facility.Builder,
            facility: Facility
        ) {
            // The new texts start from the facility's current texts via toTextsBuilder, and the
            // result replaces the whole texts object.
            builder.texts(
                facility.texts.toTextsBuilder()
                    .reachabilityText(text)
                    .build()
            )
        }

        private fun updateLongText(
            text: String,
            builder: Facility.Builder,
            facility: Facility
        ) {
            // Same pattern as updateReachabilityText, with the long text set instead.
            builder.texts(
                facility.texts.toTextsBuilder()
                    .longText(text)
                    .build()
            )
        }

        private fun updatePoleDimension(
            key: PoleDimension,
            value: Int?,
            builder: Facility.Builder,
            facility: Facility
        ) {
            // Each branch builds a pole from the facility's current pole via toPoleBuilder, sets
            // one dimension and wraps it in new signpost info. Example: a null DIAMETER value
            // stores diameter 0.
            when (key) {
                PoleDimension.LENGTH -> builder.signpostInfo(
                    facility.signpostInfo.toSignpostInfoBuilder()
                        .pole(
                            facility.signpostInfo?.pole
                                .toPoleBuilder().length(value ?: 0).build()
                        )
                        .build()
                )
                PoleDimension.DIAMETER -> builder.signpostInfo(
                    facility.signpostInfo.toSignpostInfoBuilder()
                        .pole(
                            facility.signpostInfo?.pole
                                .toPoleBuilder().diameter(value ?: 0).build()
                        )
                        .build()
                )
            }
        }

        private fun updateSignpostInfo(
            key: SignpostField,
            data: PlatformDataObject?,
            builder: Facility.Builder,
            facility: Facility
        ) {
            // Mirrors updatePoleDimension, with each field setting one pole type value. A null
            // data value is passed to the setter unchanged.
            when (key) {
                SignpostField.POLE -> builder.signpostInfo(
                    facility.signpostInfo.toSignpostInfoBuilder()
                        .pole(
                            facility.signpostInfo?.pole
                                .toPoleBuilder().poleType(data)
                                .build()
                        )
                        .build()
                )
                SignpostField.FOOTING -> builder.signpostInfo(
                    facility.signpostInfo.toSignpostInfoBuilder()
                        .pole(
                            facility.signpostInfo?.pole
                                .toPoleBuilder().footingType(data)
                                .build()
                        )
                        .build()
                )
                SignpostField.MOUNTING -> builder.signpostInfo(
                    facility.signpostInfo.toSignpostInfoBuilder()
                        .pole(
                            facility.signpostInfo?.pole
                                .toPoleBuilder().mountingType(data)
                                .build()
                        )
                        .build()
                )
            }
        }

        private fun updateFirstCategory(
            categories: List<CategoryTree>,
            builder: Facility.Builder,
            facility: Facility
        ) {
            // Only called when onCategorySelectionChanged has checked for exactly one element.
            builder.category(categories[0] as Category)
        }

        private fun updateReachability(
            reachability: PlatformDataObject,
            builder: Facility.Builder,
            facility: Facility
        ) {
            builder.reachabilityType(reachability)
        }

        private fun updateTouristicWays(
            ways: List<PlatformDataObject>,
            builder: Facility.Builder,
            facility: Facility
        ) {
            builder.touristicWays(ways)
        }

        private fun updateResponsiblePersons(
            responsiblePersons: List<UserSnippet>,
            builder: Facility.Builder,
            facility: Facility
        ) {
            builder.responsiblePersons(responsiblePersons)
        }
    }

    /**
     * Start as true and are replaced in onCreate. bindData and onFragmentReady change them while
     * the pickers are chained.
     */
    private var forwardToGeometryPicker: Boolean = true
    private var forwardToCategoryPicker: Boolean = true

}
