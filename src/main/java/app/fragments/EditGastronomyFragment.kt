/*
 * Edits a gastronomy entry through a view model shared with the OoiEditFragment base class. The
 * text field, category button and publish switch write their changes into the builder through
 * viewModel.update, and bindData copies the current data back into those widgets. When an entry
 * has no point yet, the first bind shows a busy state and opens the geometry picker once. The flag
 * that stops it from opening again is kept in the saved instance state. Results from the pickers
 * come back through onPointSelected and onCategorySelectionChanged, which also go through
 * viewModel.update.
 */
package app.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import app.binding.LayoutHolder
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import androidx.appcompat.content.res.AppCompatResources
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.GastronomyLoader
import app.live.CategoryFilterType
import app.categorypicker.CategoryPickerFragment
import kotlin.jvm.JvmStatic
import app.extensions.textsBuilder

/**
 * Edit or add a POI gastronomy.
 */
class EditGastronomyFragment : OoiEditFragment<Gastronomy, Gastronomy.Builder>(), GeoPickerFragment.GeoPickerListener, CategoryPickerFragment.SelectionCallback {

    /**
     * These widget references stay null until onCreateView assigns them, so every use goes through
     * a safe call.
     */
    private var editText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: MaterialSwitch? = null

    /**
     * Stays true until bindData has opened the geometry picker automatically once; onCreate
     * restores it after recreation.
     */
    private var forwardToGeometryPicker = true

    override val deleteDialogMessage: Int
        get() = R.string.alert_delete_text

    override val resetDialogMessage: Int
        get() = R.string.alert_reset_generic

    override fun createViewModel(): AsyncDataViewModel<Gastronomy, Gastronomy.Builder> = ViewModelProvider(this).get(GastronomyLoader::class.java)

    override val customLayoutId: Int
        get() = R.layout.layout_edit_gastronomy

    override fun refreshToolbarState() {
        super.refreshToolbarState()
        updateNavigationIcon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved state, such as on first creation, it defaults to true so the picker can be
        // opened.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(SHOULD_FORWARD) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(view)

        toolbar?.navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)
        rightButton?.visibility = View.GONE

        editText = layoutHolder.findView(R.id.edit_text_gastronomy)
        registerTextWatcher(editText, object : EditableListener() {
            override fun onTextChanged(editable: Editable) {
                // Each change writes the same string as both the long text and the teaser text,
                // starting from the gastronomy's current texts.
                viewModel.update { gastronomy -> val builderData = this;
                    val text = editable.toString()

                    builderData
                        .texts(gastronomy.texts.textsBuilder().longText(text).build())
                        .teaserText(text)
                }
            }
        })

        categoryButton = layoutHolder.findView(R.id.button_gastronomy_category)
        categoryButton?.setOnClickListener { view -> onCategoryClick(view) }

        publishSwitch = layoutHolder.findView(R.id.switch_publish)
        registerCompoundButtonListener(publishSwitch, createPublishSwitchListener())

        // When the dms flag is off, the publish switch and the community header are hidden but
        // still exist in the layout.
        if (! resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layoutHolder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layoutHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the flag keeps a recreated fragment from opening the geometry picker a second
        // time.
        outState.putBoolean(SHOULD_FORWARD, forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun bindData(data: Gastronomy?) {
        if (data == null) {
            return
        }

        // This is true only when all three hold. For example, a new entry with a null point, data
        // not yet marked loaded and the flag still true gives true; after the first forward the
        // flag is false, so later binds give false.
        val shouldForwardToGeoPickerNow = data.point == null && ! viewModel.isDataLoaded && forwardToGeometryPicker

        if (shouldForwardToGeoPickerNow) {
            setLoadingState(LoadingStateView.State.BUSY)
        }

        TextViewHelper.setTextIfUnfocused(editText, data.texts?.long)

        categoryButton?.setSubText(data.category?.title)
        // The switch is checked only for the PUBLISHED workflow; a null meta leaves it unchecked.
        publishSwitch?.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // This applies only to content the user does not own: the switch is enabled only if the
        // PUBLISH permission is present, and null meta or permissions disable it.
        if (resources.getBoolean(R.bool.dms__enabled) && ! RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
            publishSwitch?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) ?: false
        }

        if (shouldForwardToGeoPickerNow) {
            // The flag is cleared before the picker opens, so a rebind during the transition
            // cannot open it twice.
            forwardToGeometryPicker = false
            onEditGeometry()
        }
    }

    override fun onEditGeometry() {
        // Without loaded data, nothing opens.
        val gastronomyData = viewModel.data.value ?: return

        val geoPickerFragment = GeoPickerFragment.newInstance(GeoPickerFragment.GeometryType.POINT, gastronomyData.point)

        // Setting this fragment as the target lets the picker report back through onPointSelected.
        geoPickerFragment.setTargetFragment(this, 0)

        delegate.openFragmentWithTransitions(geoPickerFragment, null)
    }

    override fun onPointSelected(fragment: GeoPickerFragment, geoJson: GeoJson?) {
        viewModel.update { _ -> val builderData = this;
            // A null geoJson leaves the existing point unchanged.
            if (geoJson != null) {
                builderData.point(geoJson.getPoint())
            }
        }
    }

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // Only a selection of exactly one is applied; zero or several items are ignored. The item
        // is cast to Category.
        if (selectedCategories.size == 1) {
            viewModel.update { _ -> val builderData = this;
                builderData.category(selectedCategories[0] as Category)
            }
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // Permissions passed in here set the switch's enabled state directly, whichever state
        // bindData gave it.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    private fun onCategoryClick(view: View) {
        val builder = CategoryPickerFragment.createBuilder()
            .setTreeSourceOptions(CategoryFilterType.CategoryTypesCompanion.GASTRONOMY_TREE, true, false)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(true, true)

        // The current category, if any, is preselected by its id.
        viewModel.data.value?.category?.let { category ->
            builder.setPreselectedItems(CollectionUtils.wrapInSet(category.id))
        }

        val categoryPickerFragment = builder.build()

        showSubModule(categoryPickerFragment)
    }

    companion object {

        private const val SHOULD_FORWARD = "forward_to_geometry_picker"

        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String?): EditGastronomyFragment = newFragment(ooiId, null)

        @JvmStatic
        fun newFragment(ooiId: String? = null, point: ApiLocation? = null): EditGastronomyFragment {
            // An existing id gives the plain POI title; no id gives the create title.
            val moduleTitle = if (ooiId != null) R.string.poi else R.string.poi_create

            val arguments = Bundle().apply {
                putInt("module_title_id", moduleTitle)

                if (ooiId != null) {
                    putString("ooi_id", ooiId)
                }

                if (point != null) {
                    // The start location is nested in its own bundle under "initial_args".
                    putBundle("initial_args", BundleUtils.put(Bundle(), "location", point))
                }
            }

            return EditGastronomyFragment().apply { setArguments(arguments) }
        }
    }
}
