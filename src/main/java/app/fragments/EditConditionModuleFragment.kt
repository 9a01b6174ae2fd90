/*
 * Hosts a form for creating or editing a Condition: three text fields, an inspection date, an
 * activity, a condition category and a single point picked on a map. Every edit goes through
 * viewModel.update into the Condition.Builder, and bindData redraws the form from each new
 * Condition. bindData also opens the category picker or the geometry picker in the child container
 * on its own, guarded by the forwardTo flags, which are saved across recreation. onFragmentReady
 * reacts when a picker comes back and leaves the module if it came back without the data it was
 * opened for. shouldCloseFragment decides whether a back press reopens the pickers or leaves.
 */
package app.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.sdk.utils.parcelable.stubs.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import app.live.CategoryFilterType.CategoryTypesCompanion
import app.categorypicker.CategoryPickerFragment
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.ConditionViewModel
import app.ui.fragments.ColorUtils
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.display.DimensionUtils
import app.map.BoundsCalculator
import app.menu.PaddingChange
import app.evlanor.SpeedDialOptions
import app.extensions.canExecuteTransaction
import app.extensions.observeForeverOnce
import app.extensions.textsBuilder
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import androidx.appcompat.content.res.AppCompatResources
import app.binding.LayoutHolder
import dialog.DatePickerFragment
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.concurrent.TimeUnit

class EditConditionModuleFragment :
    OoiEditFragment<Condition, Condition.Builder>(),
    DatePickerFragment.DateChangeListener,
    GeoPickerFragment.GeoPickerListener,
    CategoryPickerFragment.SelectionCallback,
    BaseFragment.FragmentCallback {

    /**
     * Detailed parent object, filled from the details observer in bindData; its id goes to the
     * geometry picker as conditionId and stays null until that observer emits.
     */
    private var detailed: OoiDetailed? = null

    private var conditionText: EditText? = null
    private var riskDescriptionText: EditText? = null
    private var weatherDescriptionText: EditText? = null
    private var dayOfInspectionButton: SelectionButton? = null

    private var activityButton: SelectionButton? = null
    private var categoryButton: SelectionButton? = null
    private var typeHelpText: TextView? = null

    /**
     * Built in onCreate, so bindData and onDateChanged need onCreate to have run before they use
     * it.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Set by saving, by closing without saving, or by a back press with exactly one child
     * back-stack entry; when true, handleNavigationBack passes to the base class instead of
     * reopening the pickers.
     */
    private var shouldCloseFragment: Boolean = false
    /**
     * One-shot guards for opening a picker on its own: bindData clears them when it forwards, and
     * onFragmentReady sets both back to true when the geometry picker returns without a point.
     */
    private var forwardToGeometryPicker: Boolean = true
    private var forwardToCategoryPicker: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state the defaults are: forward to both pickers, and do not close; after
        // recreation the values written by onSaveInstanceState are used.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(FORWARD_TO_GEOMETRY_PICKER) ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean(FORWARD_TO_CATEGORY_PICKER) ?: true
        shouldCloseFragment = savedInstanceState?.getBoolean(SHOULD_CLOSE_FRAGMENT) ?: false
        dateFormatter = FormatterFactory.createWithUnits(requireContext()).createDateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the base class inflates no view, nothing is bound and the view fields stay null,
        // which is why every later use goes through a safe call.
        val viewCreated = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val viewFinder = LayoutHolder(viewCreated)

        toolbar?.let {
            it.navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)
        }

        rightButton?.isGone = true

        conditionText = viewFinder.findView(R.id.edit_text_condition_text)
        // Each edit rebuilds the texts from the current value's texts, so the other text fields
        // are kept; the condition text is written both as the long text and as the teaser text.
        registerTextWatcher(conditionText, object : EditableListener() {
            override fun onEdited(editable: Editable) {
                viewModel.update { value -> val builder = this;
                    builder.texts(value.texts.textsBuilder().longText(editable.toString()).build()).teaserText(
                        editable.toString()
                    )
                }
            }
        })
        riskDescriptionText = viewFinder.findView(R.id.edit_text_condition_risk_description)
        registerTextWatcher(riskDescriptionText, object : EditableListener() {
            override fun onEdited(editable: Editable) {
                viewModel.update { value -> val builder = this;
                    builder.texts(
                        value.texts.textsBuilder()
                            .riskDescription(editable.toString())
                            .build()
                    )
                }
            }
        })
        weatherDescriptionText = viewFinder.findView(R.id.edit_text_condition_weather_description)
        registerTextWatcher(weatherDescriptionText, object : EditableListener() {
            override fun onEdited(editable: Editable) {
                viewModel.update { value -> val builder = this;
                    builder.texts(
                        value.texts.textsBuilder()
                            .weatherDescription(editable.toString())
                            .build()
                    )
                }
            }
        })
        dayOfInspectionButton = viewFinder.findView(R.id.btn_day_of_inspection)
        // Opens the date picker with the current time and a window from 365 days ago up to now, so
        // it cannot offer future dates.
        dayOfInspectionButton?.setOnClickListener {
            showDialog(
                DatePickerFragment.newInstanceWithRange(
                    System.currentTimeMillis(),
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                    System.currentTimeMillis(),
                ),
                DatePickerFragment::class.java.name
            )
        }

        activityButton = viewFinder.findView(R.id.button_condition_activity)
        activityButton?.setOnClickListener {
            // Preselects the current activity id, or nothing when no activity is set yet.
            val preselectedCategories = HashSet<String>()
            viewModel.data.value?.activity?.id?.let {
                preselectedCategories.add(it)
            }

            // Single selection from the tour tree; the result arrives in
            // onCategorySelectionChanged, which routes non-condition types to the activity.
            val categoryPicker = CategoryPickerFragment.createBuilder()
                .setTreeSourceOptions(CategoryTypesCompanion.TOUR_TREE, true, false)
                .setModuleTitle(resources.getString(R.string.selectActivity))
                .setPreselectedItems(preselectedCategories)
                .setSingleSelectAutoClose(true, true)
                .build()

            showSubModule(categoryPicker)
        }

        categoryButton = viewFinder.findView(R.id.button_condition_type)
        typeHelpText = viewFinder.findView(R.id.condition_type_help_text)
        // The type button and its help text are shown and given a click handler only when the
        // dms__enabled resource is true; otherwise they keep their layout state.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            typeHelpText?.isVisible = true
            categoryButton?.isVisible = true
            categoryButton?.setOnClickListener {
                showCategoryPicker(shouldNavigateUp = true, autoCloseOnSingleSelect = true)
            }
        }

        // check if we need to preselect a data category
        val wrapperCategory = arguments?.getParcelable<CategoryWrapper>("category")
        // A category passed through create() is written into the builder each time the view is
        // created, including after recreation.
        wrapperCategory?.value()?.let {
            viewModel.update { _ -> val builder = this;
                builder.category(it)
            }
        }

        return viewFinder.view
    }

    /**
     * Stores the three flags under the keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        outState.putBoolean(FORWARD_TO_CATEGORY_PICKER, forwardToCategoryPicker)
        outState.putBoolean(SHOULD_CLOSE_FRAGMENT, shouldCloseFragment)
        super.onSaveInstanceState(outState)
    }

    /**
     * Called when a child picker is ready; the three OR-ed cases are: the category picker with the
     * fixed placeholder category id, no title and no point; the geometry picker with a parent and
     * no point; and the geometry picker without a parent, without a point and with dms__enabled
     * false.
     */
    override fun onFragmentReady(fragment: BaseFragment) {
        val isCategoryPicker = fragment is CategoryPickerFragment
        val isGeoPickerWithPointOfInterestSelected = fragment is GeoPickerFragment

        // A picker finished without the data it was opened for: leave this module
        val shouldNavigateBack =
            isCategoryPicker && viewModel.data.value?.category?.id == "8502"
                    && viewModel.data.value?.category?.title.isNullOrEmpty()
                    && viewModel.data.value?.point == null
                    || isGeoPickerWithPointOfInterestSelected && arguments?.getString("parentIds") != null
                    && viewModel.data.value?.point == null
                    || isGeoPickerWithPointOfInterestSelected && arguments?.getString("parentIds") == null
                    && viewModel.data.value?.point == null
                    && !resources.getBoolean(R.bool.dms__enabled)

        // when takes the first match, so the last branch is reached only with a null point under
        // EDIT_GEOMETRY, because a null point with any other close action takes the second branch.
        if (!shouldNavigateBack) {
            when {
                isCategoryPicker && viewModel.data.value?.category?.id != "8502"
                        && !viewModel.data.value?.category?.title.isNullOrEmpty() -> {
                    // A real category with a title was chosen, so the pickers are closed and the
                    // form is shown again.
                    closeChildFragments()
                }
                isGeoPickerWithPointOfInterestSelected && viewModel.data.value?.point == null && viewModel.closeAction.value != AsyncDataViewModel.CloseAction.EDIT_GEOMETRY -> {
                    // Both flags are set back to true so that the next bindData after the discard
                    // forwards to the pickers again.
                    forwardToGeometryPicker = true
                    forwardToCategoryPicker = true
                    // No geometry was selected: drop the changes
                    (viewModel as? ConditionViewModel)?.refreshCondition()
                    viewModel.discardChanges()
                }
                isGeoPickerWithPointOfInterestSelected && viewModel.data.value?.point != null -> {
                    closeChildFragments()
                    viewModel.resetCloseAction()
                }
                isGeoPickerWithPointOfInterestSelected && viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY -> {
                    viewModel.resetCloseAction()
                }
            }
            super.onFragmentReady(fragment)
            return
        }

        // Unless this module is the only parent back-stack entry, the loop scans from the top for
        // this module's entry and navigates back to the entry just below it. Example: stack [A, B,
        // thisModule, X] gives count 4; i=3 does not match, i=2 matches, so it navigates back to
        // B. If the match is at index 0, nothing is navigated.
        if (parentFragmentManager.backStackEntryCount != 1 || parentFragmentManager.getBackStackEntryAt(0).name != EditConditionModuleFragment::class.java.name) {
            var i = parentFragmentManager.backStackEntryCount - 1
            while (i >= 0) {
                if (parentFragmentManager.getBackStackEntryAt(i).name == EditConditionModuleFragment::class.java.name && i > 0) {
                    delegate.navigateBackTo(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                    break
                }
                --i
            }
        } else {
            delegate.navigateBack()
        }
        super.onFragmentReady(fragment)
    }

    /**
     * A null result under EDIT_GEOMETRY clears the point only when a parent is set; without a
     * parent the current point is kept. Any other result stores its point, which is null when
     * geoJson is null.
     */
    override fun onGeoJsonPicked(fragment: GeoPickerFragment, geoJson: GeoJson?) {
        if (geoJson == null && viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY) {
            if (arguments?.getString("parentIds") != null) {
                viewModel.update { value -> val builder = this;
                    builder.point(null)
                }
            }
        } else {
            viewModel.update { _ -> val builder = this;
                builder.point(geoJson?.point)
            }
        }
    }

    /**
     * Scoped to this fragment, so the view model lives as long as the fragment does and not the
     * activity.
     */
    override fun createViewModel(): AsyncDataViewModel<Condition, Condition.Builder> =
        ViewModelProvider(this)[ConditionViewModel::class.java]

    /**
     * Redraws the form from data, then decides, in order, whether to open the category picker,
     * open the geometry picker, hide the form, or close the pickers.
     */
    override fun bindData(data: Condition?) {
        if (data == null) return

        // Captured once per bind; the map callback below still checks the live flag.
        val noGeometryAndIsNotReadOnly =
            data.point == null
                    && !viewModel.isReadOnly
                    && forwardToGeometryPicker

        // The category decision reads viewModel.data.value, not the data parameter, and applies
        // only without a parent id.
        val showCategoryPicker =
            viewModel.data.value?.category?.id == "8502"
                    && viewModel.data.value?.category?.title.isNullOrEmpty()
                    && !viewModel.isReadOnly
                    && resources.getBoolean(R.bool.dms__enabled)
                    && forwardToCategoryPicker
                    && arguments?.getString("parentIds") == null

        data.texts.let {
            TextViewHelper.setTextIfUnfocused(conditionText, it?.long)
            TextViewHelper.setTextIfUnfocused(riskDescriptionText, it?.riskDescription)
            TextViewHelper.setTextIfUnfocused(weatherDescriptionText, it?.weatherDescription)
        }

        // The stored inspection day is a timestamp string that the formatter parses; when the day
        // is missing the subtext is cleared.
        data.dayOfInspection?.let {
            // numeric date including the year
            dayOfInspectionButton?.setSubText(dateFormatter.parseDate(it).formatWithFlags(131092))
        } ?: dayOfInspectionButton?.setSubText(null)

        val conditionViewModel = viewModel as? ConditionViewModel

        val activityId = data.activity?.id
        if (activityId != null) {
            // The activity title and icon are looked up by id in the routing tour tree once it is
            // available; an id not in the tree leaves a null subtext and no icon.
            conditionViewModel?.getRoutingTourTree()?.let { routingTourTree ->
                routingTourTree.observeForeverOnce { tree ->
                    val category =
                        tree?.let { tree.findCategory(activityId) }
                    activityButton?.setSubText(category?.title)

                    category?.icon?.let {
                        // The icon is loaded at 24dp converted to pixels and drawn on the button
                        // in the icon's parsed color.
                        val iconColor = ColorUtils.parseColor(it.color)
                        val iconSize = DimensionUtils.dpToPixelSize(requireContext(), 24f)
                        it.id?.let { iconNodeId ->
                            OAGlide.with(this)
                                .load(OAImage.builder(iconNodeId).build())
                                .into(object : SimpleTarget<Drawable>(iconSize, iconSize) {
                                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                        activityButton?.setImage(resource, iconColor)
                                    }
                                })
                        }
                    }
                }
            }
        } else {
            activityButton?.setSubText(null)
        }

        // The category title comes from the condition tree, while its icon is taken from
        // data.category directly below.
        val categoryId = data.category?.id
        if (categoryId != null) {
            conditionViewModel?.getConditionTree()?.let { conditionTree ->
                conditionTree.observeForeverOnce { tree ->
                    val category =
                        tree?.let { tree.findCategory(categoryId) }
                    categoryButton?.setSubText(category?.title)
                }
            }
        } else {
            categoryButton?.setSubText(null)
        }

        data.category?.icon?.let {
            val iconColor = ColorUtils.parseColor(it.color)
            val iconSize = DimensionUtils.dpToPixelSize(requireContext(), 24f)
            it.id?.let { iconNodeId ->
                OAGlide.with(this)
                    .load(OAImage.builder(iconNodeId).build())
                    .into(object : SimpleTarget<Drawable>(iconSize, iconSize) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            categoryButton?.setImage(resource, iconColor)
                        }
                    })
            }
        }

        // With a parent id, observe the detailed parent object and show it on the map
        val conditionRouteId = arguments?.getString("parentIds")
        // With a parent id, every non-null details emission adds the detailed object to the map
        // and fits the map to the condition's bounds, or to the parent's bounds if the condition
        // has none.
        if (conditionRouteId != null) {
            conditionViewModel?.getConditionDetails(conditionRouteId)?.let {
                it.observe(lifecycleOwner) { conditionDetails ->
                    detailed = conditionDetails
                    if (conditionDetails != null) {
                        mapFragment?.whenMapReady { map: MapBoxFragment.MapInteraction ->
                            // Prefer the bounding box of the condition, fall back to the detailed object
                            val bbox = BoundsCalculator.boundsOfSnippet(data)
                                ?: BoundsCalculator.boundsOfSnippet(conditionDetails)
                            map.applySnippetChanges(map.snippetUpdater.addDetailedTarget(conditionDetails))
                            bbox?.let { map.fitBounds(it, false, 13.0, null) }
                            // Opens the geometry picker on the map only once: the guard is cleared
                            // before onEditGeometry runs, so repeated emissions skip it.
                            if (noGeometryAndIsNotReadOnly) withMapInteraction { defaultMap ->
                                // This observer outlives its bind: a later emission must find the guard still set.
                                if (!forwardToGeometryPicker) return@withMapInteraction
                                bbox?.let { bounds -> defaultMap.fitBounds(bounds, false, 13.0, null) }
                                forwardToGeometryPicker = false
                                setLoadingState(LoadingStateView.State.IDLE)
                                onEditGeometry()
                            }
                        }
                    }
                }
            }
        } else {
            // Without a parent the category picker comes first; the geometry picker is opened only
            // when the category picker is not needed or is already on the stack.
            if (showCategoryPicker && !hasBackStackEntry(BACK_STACK_TAG_CATEGORY_PICKER)) {
                forwardToCategoryPicker = false
                showCategoryPicker(false, false, false)
            } else {
                if (noGeometryAndIsNotReadOnly && !hasBackStackEntry(BACK_STACK_TAG_GEOMETRY_PICKER)) {
                    forwardToGeometryPicker = false
                    onEditGeometry()
                } else if (hasBackStackEntry(BACK_STACK_TAG_GEOMETRY_PICKER)) {
                    // The geometry picker is already showing, for example after recreation, so the
                    // form is hidden again to leave the picker visible on a transparent
                    // background.
                    contentContainer?.isGone = true
                    view?.setBackgroundColor(this.requireContext().getColor(R.color.transparent))
                    view?.findViewById<AppBarLayout>(R.id.app_bar)?.isGone = true
                    view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isGone = true
                } else if (!showCategoryPicker && hasBackStackEntry(BACK_STACK_TAG_CATEGORY_PICKER)) {
                    // The category is no longer a placeholder, but its picker is still stacked, so
                    // the pickers are closed.
                    closeChildFragments()
                }
            }
        }

    }

    override val customLayoutId: Int get() = R.layout.layout_edit_condition

    /**
     * Does nothing while no Condition is loaded; otherwise opens a point picker seeded with the
     * current point and category.
     */
    override fun onEditGeometry() {
        viewModel.data.value?.let {
            val geoPickerBackStackFragment = GeoPickerFragment.create(
                geometryType = GeoPickerFragment.GeometryType.POINT,
                initialPointOfInterest = it.point,
                conditionId = detailed?.id,
                showOpenInNativeMapsOption = false,
                allowContributingPoi = false,
                categoryTree = it.category,
            )

            // Hides the form so that only the picker in the sub-module container is visible;
            // closeChildFragments undoes this.
            contentContainer?.isGone = true
            view?.setBackgroundColor(this.requireContext().getColor(R.color.transparent))
            view?.findViewById<AppBarLayout>(R.id.app_bar)?.isInvisible = true
            view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isGone = true

            // If the transaction cannot run, the form stays hidden and no picker is added.
            if (canExecuteTransaction()) {
                childFragmentManager.commit {
                    replace(
                        R.id.fragment_container_sub_module,
                        geoPickerBackStackFragment,
                        BACK_STACK_TAG_GEOMETRY_PICKER
                    )
                    // The same string serves as the fragment tag and the back-stack name, so
                    // findFragmentByTag in createSpeedDialOptions and hasBackStackEntry both find
                    // this picker.
                    addToBackStack(BACK_STACK_TAG_GEOMETRY_PICKER)
                }
            }
        }
    }

    /**
     * The picked milliseconds are stored as an ISO timestamp string, the same form that bindData
     * parses back.
     */
    override fun onDateChanged(fragment: DatePickerFragment, newDate: Long) {
        viewModel.update { _ -> val builder = this;
            builder.dayOfInspection(dateFormatter.dateFromMillis(newDate).isoTimestamp())
        }
    }

    /**
     * While the geometry picker exists, its speed-dial options replace this module's own.
     */
    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        val geoPicker =
            childFragmentManager.findFragmentByTag(BACK_STACK_TAG_GEOMETRY_PICKER) as? GeoPickerFragment
        return geoPicker?.createSpeedDialOptions(uiState) ?: super.createSpeedDialOptions(uiState)
    }

    override val deleteDialogMessage: Int get() = R.string.alert_delete_condition_text

    override val resetDialogMessage: Int get() = R.string.alert_discard_condition

    /**
     * Only a single selection is applied; an empty list or several selections change nothing. A
     * selection of type CONDITION becomes the category, and any other type becomes the activity.
     */
    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        if (selectedCategories.size == 1) {
            viewModel.update { _ -> val builder = this;
                if (selectedCategories[0].ooiType == OoiType.CONDITION) {
                    builder.category(selectedCategories[0])
                } else {
                    builder.activity(selectedCategories[0])
                }

            }
        }
    }

    /**
     * Marked before calling the base class, so that a back press started from the base class
     * leaves instead of reopening pickers.
     */
    override fun onSavedAndClosed() {
        shouldCloseFragment = true
        super.onSavedAndClosed()
    }

    /**
     * With more than one child entry, or while editing geometry, the base class handles the press.
     * With exactly one entry the module is marked for closing; with none, the flag is left as it
     * is, so handleNavigationBack may reopen the pickers.
     */
    override fun consumeBackPress(): Boolean {
        return if ((childFragmentManager.backStackEntryCount > 1)
            || viewModel.closeAction.value == AsyncDataViewModel.CloseAction.EDIT_GEOMETRY
        ) {
            super.consumeBackPress()
        } else {
            if (childFragmentManager.backStackEntryCount == 1) {
                shouldCloseFragment = true
            }
            handleNavigationBack()
            true
        }
    }

    /**
     * Back navigation reopens the pickers while data is loaded and no close is pending; the
     * category picker opens only if no category was passed in, and the geometry picker then
     * replaces it in the same container, ending on top of it in the back stack.
     */
    override fun handleNavigationBack() {
        val shouldUnwind =
            viewModel.data.value != null
                    && !shouldCloseFragment

        if (shouldUnwind) {
            val category = arguments?.getParcelable<CategoryWrapper>("category")?.value()
            if (category == null) {
                showCategoryPicker(shouldNavigateUp = false, preselectItems = false)
            }
            onEditGeometry()
        } else {
            super.handleNavigationBack()
        }
    }

    override fun closeWithoutSaving() {
        shouldCloseFragment = true
        super.closeWithoutSaving()
    }

    /**
     * Checks if the child fragment manager has a back stack entry with the given name.
     */
    fun hasBackStackEntry(backStackName: String): Boolean {
        // Linear scan of the child back stack from the bottom, matching the entry names given in
        // addToBackStack.
        for (entry in 0 until childFragmentManager.backStackEntryCount) {
            if (childFragmentManager.getBackStackEntryAt(entry).name == backStackName) {
                return true
            }
        }
        return false
    }

    fun closeChildFragments() {
        // Waits until the fragment is resumed, so the pops and view changes are not run while the
        // fragment is stopped.
        lifecycleScope.launch {
            lifecycle.withResumed {
                // With multiple fragments in the back stack, pop everything above the first entry
                if (childFragmentManager.backStackEntryCount > 1) {
                    // Pops every entry above the first one while keeping it; the plain pop below
                    // then removes that first entry too. Example: [category, geometry] becomes
                    // [category], then empty.
                    childFragmentManager.popBackStack(
                        childFragmentManager.getBackStackEntryAt(0).name,
                        0
                    )
                }
                childFragmentManager.popBackStack()
                // Restores the white background, the form, the app bar and the bottom buttons that
                // onEditGeometry hid.
                view?.setBackgroundColor(requireContext().getColor(R.color.oa_white))
                contentContainer?.isVisible = true
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.isVisible = true
                view?.findViewById<ViewGroup>(R.id.button_layout_bottom)?.isVisible = true
            }
        }
    }

    override fun refreshToolbarState() {
        super.refreshToolbarState()
        // The navigation icon is refreshed after the base toolbar state, so it reflects the
        // current child back stack.
        updateNavigationIcon()
    }

    // Shows the category picker for the condition categories
    // - [preselectItems]: preselect the current category
    fun showCategoryPicker(
        shouldNavigateUp: Boolean = false,
        autoCloseOnSingleSelect: Boolean = true,
        preselectItems: Boolean = true,
    ) {
        // Condition-tree picker with an assume button; autoCloseOnSingleSelect and
        // shouldNavigateUp come from the caller.
        val categoryPicker = CategoryPickerFragment.createBuilder()
            .setTreeSourceOptions(CategoryTypesCompanion.CONDITION_TREE, true, false)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(true, autoCloseOnSingleSelect)
            .setShouldNavigateUp(shouldNavigateUp)

        // Preselects the current category id when asked and when a category exists; otherwise
        // nothing is preselected.
        if (preselectItems) {
            viewModel.data.value?.category?.let {
                categoryPicker.setPreselectedItems(CollectionUtils.wrapInSet(it.id))
            }
        }

        // Replaces whatever is in the sub-module container, including a geometry picker, and
        // records the change under the category-picker name.
        childFragmentManager.commit {
            replace(
                R.id.fragment_container_sub_module,
                categoryPicker.build(),
                BACK_STACK_TAG_CATEGORY_PICKER
            )
            addToBackStack(BACK_STACK_TAG_CATEGORY_PICKER)
        }
    }

    companion object {

        /**
         * These serve as both child fragment tags and back-stack entry names.
         */
        private const val BACK_STACK_TAG_GEOMETRY_PICKER = "geometry_picker_backstack_tag"
        private const val BACK_STACK_TAG_CATEGORY_PICKER = "category_picker_backstack_tag"

        /**
         * Keys under which the three flags are saved and restored.
         */
        private const val FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"
        private const val FORWARD_TO_CATEGORY_PICKER = "forward_to_category_picker"
        private const val SHOULD_CLOSE_FRAGMENT = "should_close_fragment"

        @JvmStatic
        fun newInstance(ooiId: String?, parentId: String?): EditConditionModuleFragment {
            return create(ooiId = ooiId, parentId = parentId)
        }

        @JvmStatic
        fun create(
            ooiId: String? = null,
            parentId: String? = null,
            category: Category? = null,
        ): EditConditionModuleFragment {
            // Passing both ids throws IllegalArgumentException: a parentId starts a new condition,
            // while an ooiId edits an existing one.
            require(ooiId == null || parentId == null) { "ooiId and parentId are exclusive" }
            val fragment = EditConditionModuleFragment()
            // Editing an existing condition: the title is the condition string and the id goes
            // under "ooi_id".
            if (ooiId != null) {
                fragment.arguments = Bundle().apply {
                    putInt("module_title_id", com.zendelix.gozo.R.string.condition)
                    putString("ooi_id", ooiId)
                }
            }
            // A new condition under a parent: "parentIds" is stored both at the top level and
            // inside "initial_args".
            if (parentId != null) {
                fragment.arguments = Bundle().apply {
                    putInt("module_title_id", com.zendelix.gozo.R.string.new_condition)
                    putString("parentIds", parentId)
                    putBundle("initial_args", Bundle().apply {
                        putString("parentIds", parentId)
                    })
                }
            }
            // A category is added to the existing bundle, or to a new one, and the title is set to
            // the new-condition string. Example: create(parentId = "p", category = c) keeps
            // "parentIds" and adds "category".
            if (category != null) {
                fragment.arguments = (fragment.arguments ?: Bundle()).apply {
                    putInt("module_title_id", com.zendelix.gozo.R.string.new_condition)
                    putParcelable("category", CategoryWrapper(category))
                }
            }
            return fragment
        }

    }

}
