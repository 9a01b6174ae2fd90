/*
 * Creates or edits a point of interest by binding a Poi from the view model to a text field, a
 * category button and publish and show-on-map switches, and writing edits back through
 * viewModel.update. For a new POI with no point, or with the untitled "6348" category, bindData
 * forwards into a geometry or category picker. These pickers are child fragments in
 * fragment_container_sub_module, found again by their back stack tags. The main form is hidden
 * while the geometry picker is shown, and closeChildFragments shows it again. The flags
 * forwardToGeometryPicker, forwardToCategoryPicker and shouldCloseFragment are shared by bindData,
 * the picker callbacks and back handling, and they survive recreation through saved state.
 */
package app.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.stubs.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import app.categorypicker.CategoryPickerFragment
import app.menu.PaddingChange
import app.live.CategoryFilterType
import app.evlanor.SpeedDialOptions
import app.ui.fragments.EditableListener
import app.ui.fragments.toColorInt
import app.ui.fragments.TextViewHelper
import app.display.DimensionUtils
import app.binding.LayoutHolder
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.PoiEditViewModel
import app.extensions.canExecuteTransaction
import app.extensions.textsBuilder
import kotlinx.coroutines.launch

/**
 * Listens for geometry changes, category selection and child fragments becoming ready, so it can
 * move between the form and its pickers.
 */
class EditPoiFragment : OoiEditFragment<Poi, Poi.Builder>(), GeoPickerFragment.GeoPickerListener, CategoryPickerFragment.SelectionCallback, BaseFragment.FragmentCallback {

    companion object Factory {

        /**
         * Creates a fragment that edits the POI with the given id.
         */
        @JvmStatic
        fun newInstance(poiId: String?) = create(poiId)

        /**
         * Creates a fragment that creates or edits a POI, optionally with a preset location and category.
         */
        @JvmStatic
        fun create(
            ooiId: String? = null,
            point: ApiLocation? = null,
            category: Category? = null,
            shouldShowCategoryPicker: Boolean? = null,
        ): EditPoiFragment {
            // Keys written here are read back later: "category" in onCreateView and
            // handleNavigationBack, "forward_to_category_picker" in onCreate and
            // handleNavigationBack, and "initial_args" in onCreateView. The title is poi when an
            // id is given and poi_create otherwise.
            val args = Bundle().apply {
                val title = if (ooiId != null) R.string.poi else R.string.poi_create
                putInt("module_title_id", title)
                // Written only when non-null, so readers fall back to their default of true.
                if (shouldShowCategoryPicker != null) putBoolean("forward_to_category_picker", shouldShowCategoryPicker)
                if (category != null) putParcelable("category", CategoryWrapper(category))
                if (ooiId != null) putString("ooi_id", ooiId)
                if (point != null) {
                    // The location sits in its own nested bundle, from which onCreateView derives
                    // hasLocation.
                    putBundle("initial_args", BundleUtils.put(Bundle(), "location", point))
                }
            }

            return EditPoiFragment().apply {
                arguments = args
            }
        }
    }

    private var relevantView: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: MaterialSwitch? = null
    private var showOnMapSwitch: MaterialSwitch? = null

    /**
     * When true, handleNavigationBack goes straight to the base behaviour instead of saving or
     * forwarding to a picker. It is set by closeWithoutSaving, by onSavedAndClosed, and by a back
     * press while exactly one child entry is open.
     */
    private var shouldCloseFragment: Boolean = false

    /**
     * True only if the creation arguments carried a location. It decides whether navigating back
     * saves and refreshes, and whether the geometry picker is opened afterwards.
     */
    private var hasLocation: Boolean = false

    /**
     * Whether [bindData] may still forward to the geometry picker. It is cleared once [bindData] has forwarded
     * and set again when the geometry picker is ready while no point is set.
     */
    private var forwardToGeometryPicker = true

    /**
     * Whether [bindData] may still forward to the category picker. It is cleared once [bindData] has forwarded
     * and set again when the geometry picker is ready while no point is set.
     */
    private var forwardToCategoryPicker = true

    /**
     * The view model is scoped to this fragment. Other methods cast it with as? PoiEditViewModel
     * to reach smartSave.
     */
    override fun createViewModel(): AsyncDataViewModel<Poi, Poi.Builder> {
        return ViewModelProvider(this).get(PoiEditViewModel::class.java)
    }

    override val customLayoutId: Int get() = R.layout.layout_edit_poi

    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        // While the geometry picker is attached under its tag, it supplies the speed dial options.
        // Otherwise the base options are used.
        val poiGeometryFragment = childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") as? GeoPickerFragment
            ?: return super.createSpeedDialOptions(uiState)

        return poiGeometryFragment.createSpeedDialOptions(uiState)
    }

    override val deleteDialogMessage: Int get() = R.string.alert_delete_text

    override val resetDialogMessage: Int get() = R.string.alert_reset_generic

    override fun consumeBackPress(): Boolean {
        // With more than one child entry, or while a geometry edit is in progress, the base class
        // handles the press. Example: one open picker gives a count of 1, so shouldCloseFragment
        // is set and handleNavigationBack delegates to super. A count of 0 goes through the save
        // and forward branch instead.
        if (childFragmentManager.backStackEntryCount > 1 || viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY) {
            return super.consumeBackPress()
        }

        if (childFragmentManager.backStackEntryCount == 1) {
            shouldCloseFragment = true
        }

        handleNavigationBack()
        return true
    }

    override fun closeWithoutSaving() {
        // The flag is set before super so that any handleNavigationBack reached while closing
        // takes the base path.
        shouldCloseFragment = true
        super.closeWithoutSaving()
    }

    override fun handleNavigationBack() {
        val poi = viewModel.data.value
        if (poi == null || shouldCloseFragment) {
            super.handleNavigationBack()
        } else {
            // Saving and refreshing happen only when a location was given at creation.
            if (hasLocation) {
                (viewModel as? PoiEditViewModel)?.smartSave()
                (viewModel as? PoiEditViewModel)?.refresh()
            }

            // This runs only when no category was passed in the arguments. The picker is opened
            // unless the arguments set forward_to_category_picker to false.
            val category = arguments?.getParcelable<CategoryWrapper>("category")?.value() as Category?
            if (category == null) {
                val forwardToCategoryPicker = arguments?.getBoolean("forward_to_category_picker", true) ?: true
                if (forwardToCategoryPicker) {
                    showCategoryPicker(
                        shouldNavigateUp = hasLocation,
                        preselectItems = false,
                    )
                } else {
                    // The arguments ask not to forward to the category picker.
                    super.handleNavigationBack()
                }
            }
            // This runs after the category branch, whatever it did, so a POI created without a
            // location is also sent to the geometry picker.
            if (!hasLocation) {
                this.onEditGeometry()
            }
        }
    }

    override fun bindData(data: Poi?) {
        if (data == null) return
        val poi = viewModel.data.value
        val category = poi?.category
        // Forwarding to the category picker requires a new POI whose current category has id
        // "6348" and an empty title, while the one-shot flag is still set. It reads viewModel.data
        // rather than the data parameter.
        val shouldForwardToCategoryPicker = category?.id == "6348" &&
            viewModel.data.value?.category?.title.isNullOrEmpty() &&
            forwardToCategoryPicker &&
            !viewModel.isEditingExisting()

        // Forwarding to the geometry picker requires a new POI without a point while its flag is
        // still set.
        val shouldForwardToGeometryPicker = data.point == null &&
            !viewModel.isEditingExisting() &&
            forwardToGeometryPicker

        TextViewHelper.setTextIfUnfocused(relevantView, data.texts?.long)
        categoryButton?.setSubText(data.category?.title)

        val icon = data.category.icon
        // BLACK is passed to toColorInt as the default colour for the icon tint.
        val imageColor = icon?.color.toColorInt(android.graphics.Color.BLACK)

        // 24dp converted to pixels is used as both the width and the height of the Glide target.
        val diameterInPixels = DimensionUtils.dpToPixelSize(requireContext(), 24f)
        if (icon != null && icon.id != null) {
            OAGlide
                .with(this)
                .load(OAImage.builder(icon.id).build())
                .into(CategoryIconTarget(diameterInPixels, this, imageColor))
        }

        // Checked exactly when the workflow is PUBLISHED. A missing meta leaves the switch
        // unchecked.
        publishSwitch?.isChecked = (data.meta?.workflow == Meta.WorkflowState.PUBLISHED)

        // For content the user does not own with DMS enabled, the PUBLISH permission in the POI's
        // meta decides whether the switch is enabled. Otherwise the state from applyPermissions is
        // kept.
        if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
            publishSwitch?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) == true
        }

        // The category picker takes priority over the geometry picker. Checking each picker's back
        // stack tag keeps a second copy from being pushed on rebind. Clearing the flag makes
        // forwarding one-shot until onFragmentReady sets it again.
        if (shouldForwardToCategoryPicker && !hasBackStackEntry("category_picker_backstack_tag")) {
            forwardToCategoryPicker = false
            showCategoryPicker(
                shouldNavigateUp = false,
                autoCloseOnSingleSelect = hasLocation,
                preselectItems = false,
            )
        } else if (shouldForwardToGeometryPicker && !hasBackStackEntry("geometry_picker_backstack_tag")) {
            forwardToGeometryPicker = false
            onEditGeometry()
        } else {
            // When rebinding while the geometry picker is still stacked, the form stays hidden.
            // When a category picker is open but no longer needed, all child fragments are closed.
            if (hasBackStackEntry("geometry_picker_backstack_tag")) {
                contentContainer?.isGone = true
                view?.setBackgroundColor(requireContext().getColor(R.color.transparent))
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.isGone = true
                view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isGone = true
            } else if (!shouldForwardToCategoryPicker && hasBackStackEntry("category_picker_backstack_tag")) {
                closeChildFragments()
            }
        }
    }

    private fun hasBackStackEntry(backStackName: String): Boolean {
        // Scans every child back stack entry by name. An empty stack returns false.
        val backStackEntryCount = childFragmentManager.backStackEntryCount
        if (backStackEntryCount > 0) {
            for (i in 0 until backStackEntryCount) {
                if (childFragmentManager.getBackStackEntryAt(i).name == backStackName) {
                    return true
                }
            }
        }

        return false
    }

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is applied. An empty selection leaves the data
        // unchanged.
        val newCategory: CategoryTree? = selectedCategories.firstOrNull()
        if (newCategory != null) {
            viewModel.update { category(newCategory) }
        }
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        if (fragment is GeoPickerFragment) {
            // Case 1 applies when the geometry picker is ready with no point and no geometry edit
            // running: both forward flags are reset, the POI is saved and refreshed, and the next
            // bindData can forward again. Case 2 applies once a point exists: the pickers close
            // and the geometry edit finishes. Case 3 applies to a geometry edit with no point: the
            // edit finishes and the pickers stay open.
            if (viewModel.data.value?.point == null &&
                viewModel.closeAction.value != AsyncDataViewModel.CloseAction.EDIT_GEOMETRY
            ) {
                forwardToCategoryPicker = true
                forwardToGeometryPicker = true
                (viewModel as? PoiEditViewModel)?.smartSave()
                viewModel.refresh()
            } else if (viewModel.data.value?.point != null) {
                closeChildFragments()
                viewModel.finishGeometryEdit()
            } else if (viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY) {
                viewModel.finishGeometryEdit()
            }
        } else if (fragment is CategoryPickerFragment) {
            // The category picker is ready while the category is still the untitled "6348" one, so
            // this fragment is left entirely.
            if (viewModel.data.value?.category?.id == "6348" &&
                viewModel.data.value?.category?.title.isNullOrEmpty()
            ) {
                // If this fragment's class name is the only parent entry, the delegate closes.
                if (parentFragmentManager.backStackEntryCount == 1 && parentFragmentManager.getBackStackEntryAt(0).name == EditPoiFragment::class.java.name) {
                    delegate.close()
                } else {
                    // Searches from the newest entry for this class's name and pops back to the
                    // entry below it. Example: for the stack [A, EditPoiFragment, B], the search
                    // finds i = 1 and pops back to A. A match at index 0 pops nothing.
                    for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                        if (parentFragmentManager.getBackStackEntryAt(i).name == EditPoiFragment::class.java.name) {
                            if (i > 0) {
                                delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                            }
                            break
                        }
                    }
                }
            } else if (viewModel.data.value?.category?.id != "6348" &&
                !viewModel.data.value?.category?.title.isNullOrEmpty()
            ) {
                closeChildFragments()
            }
        }

        // The base callback runs after every branch.
        super.onFragmentReady(fragment)
    }

    override fun onGeometryChanged(fragment: GeoPickerFragment, geoJson: GeoJson?) {
        // A null geometry during a geometry edit is ignored, so the stored point is kept.
        // Otherwise a null geometry clears the point.
        if (geoJson == null && viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY) {
            return
        }

        viewModel.update { point(geoJson?.point) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore from the saved state, or else from the arguments
        val state = savedInstanceState ?: arguments
        forwardToGeometryPicker = state?.getBoolean("forward_to_geometry_picker", true) ?: true
        forwardToCategoryPicker = state?.getBoolean("forward_to_category_picker", true) ?: true
        shouldCloseFragment = state?.getBoolean("should_close_fragment", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onCreate.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        outState.putBoolean("forward_to_category_picker", forwardToCategoryPicker)
        outState.putBoolean("should_close_fragment", shouldCloseFragment)

        super.onSaveInstanceState(outState)
    }

    override fun onSavedAndClosed() {
        // The flag is set before super so that the closing path skips saving and forwarding.
        shouldCloseFragment = true
        super.onSavedAndClosed()
    }

    override fun onEditGeometry() {
        // Without loaded data no picker is opened.
        val poi = viewModel.data.value
            ?: return

        // The picker is opened in POINT mode with the current point and category, and with editing
        // and deleting disabled.
        val geometryPickerFragment = GeoPickerFragment.newInstance(
            GeoPickerFragment.GeometryType.POINT,
            poi.point,
            allowEdit = false,
            allowDelete = false,
            category = poi.category,
        )

        // Hides the form behind the picker. closeChildFragments reverses this.
        contentContainer?.isGone = true
        view?.setBackgroundColor(requireContext().getColor(R.color.transparent))
        view?.findViewById<AppBarLayout>(R.id.app_bar)?.isInvisible = true
        view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isGone = true

        // The transaction is committed only when canExecuteTransaction returns true.
        if (this.canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, geometryPickerFragment, "geometry_picker_backstack_tag")
                .addToBackStack("geometry_picker_backstack_tag")
                .commit()
        }
    }

    private fun closeChildFragments() {
        // Waits until the fragment is at least resumed before popping, because withResumed runs
        // the block only in that state.
        lifecycleScope.launch {
            lifecycle.withResumed {
                // With several entries it first pops back to the first entry while keeping it
                // (flags 0), then the plain pop removes that entry too. Example: [geometry,
                // category] becomes [geometry] and then empty. With one entry only the final pop
                // runs.
                if (childFragmentManager.backStackEntryCount > 1) {
                    val firstEntry = childFragmentManager.getBackStackEntryAt(0)
                    childFragmentManager.popBackStack(firstEntry.name, 0)
                }

                childFragmentManager.popBackStack()

                // Restores the white background and makes the form visible again, undoing the
                // hiding done by onEditGeometry.
                view?.setBackgroundColor(requireContext().getColor(R.color.oa_white))
                contentContainer?.isVisible = true
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.isVisible = true
                view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isVisible = true
            }
        }
    }

    private fun showCategoryPicker(
        shouldNavigateUp: Boolean = false,
        autoCloseOnSingleSelect: Boolean = true,
        preselectItems: Boolean = true,
    ) {
        // Uses the POI category tree. The assume button is shown only when a single selection does
        // not close the picker on its own.
        val builder = CategoryPickerFragment.createBuilder()
            .setTreeSourceOptions(
                CategoryFilterType.CategoryTypesCompanion.POI_TREE,
                true,
                false,
            )
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(!autoCloseOnSingleSelect)
            .setSingleSelectAutoClose(
                true,
                autoCloseOnSingleSelect,
            )
            .setShouldNavigateUp(shouldNavigateUp)

        // Preselects the current category's id when requested and a category exists.
        if (preselectItems) {
            val preselected = viewModel.data.value?.category
            if (preselected != null) {
                builder.setPreselectedItems(CollectionUtils.wrapInSet(preselected.id))
            }
        }

        if (this.canExecuteTransaction()) {
            childFragmentManager.commit {
                replace(R.id.fragment_container_sub_module, builder.build(), "category_picker_backstack_tag")
                addToBackStack("category_picker_backstack_tag")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the base class creates no view, nothing else is set up.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val holder = LayoutHolder(rootView)

        // When there are no initial_args, an empty bundle is used, which leaves hasLocation false.
        val arguments = arguments?.getBundle("initial_args") ?: Bundle()
        hasLocation = BundleUtils.getApiLocation(arguments, "location") != null

        rightButton?.isGone = true

        // Edits
        relevantView = holder.findView<EditText>(R.id.edit_text_poi)
        // Each text change writes the same string as the long text and as the teaser, built on top
        // of the existing texts.
        registerTextWatcher(relevantView, object : EditableListener() {
            override fun onEditableChanged(s: Editable) {
                viewModel.update { currentData ->
                    val newTextBuilder = currentData.texts.textsBuilder()
                    newTextBuilder.longText(s.toString())
                    texts(newTextBuilder.build())
                        .teaserText(s.toString())
                }
            }
        })

        // Category
        categoryButton = holder.findView(R.id.button_poi_category)
        // Opening the picker by hand navigates up and preselects the current category.
        categoryButton?.setOnClickListener { showCategoryPicker(shouldNavigateUp = true) }

        // Workflow
        publishSwitch = holder.findView(R.id.switch_publish)
        registerCompoundButtonListener(publishSwitch, createPublishSwitchListener())

        showOnMapSwitch = holder.findView(R.id.switch_show_on_map)
        // The switch starts from the view model's value and writes each change back.
        showOnMapSwitch?.isChecked = viewModel.isShownOnMap()
        showOnMapSwitch?.setOnCheckedChangeListener { _, isChecked -> viewModel.setShownOnMap(isChecked) }

        // With DMS disabled, the publish switch and the community header are hidden.
        if (!resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.isGone = true
            holder.findView<View>(R.id.header_community)?.isGone = true
        }

        // Apply a category passed in the fragment arguments
        val categoryArg = this.arguments?.getParcelable<CategoryWrapper>("category")?.value() as Category?
        if (categoryArg != null) {
            viewModel.update { category(categoryArg) }
        }

        return holder.view
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // Enabling depends only on PUBLISH here. bindData may override this for content the user
        // does not own.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * A Glide target of a fixed square size that hands the loaded drawable and tint colour to the
     * fragment's category button.
     */
    private class CategoryIconTarget(size: Int, private val fragment: EditPoiFragment, private val color: Int) : SimpleTarget<Drawable>(size, size) {

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            fragment.categoryButton?.setIconDrawable(resource, color)
        }
    }
}
