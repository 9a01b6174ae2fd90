/*
 * Provides an editing screen for an image's metadata (author, source, license), its point location
 * and its published state, built on OoiEditFragment and backed by an ImageDetailViewModel. Edits
 * arrive through listener callbacks from the license and geo pickers and from author or source
 * input; each callback calls viewModel.update, and a companion helper writes a changed value into
 * the builder. The arguments decide whether finishing is handled by the base class or reported to
 * editListener before navigating back. The image view and publish switch exist only after
 * onCreateView, so bindData and applyPermissions leave them untouched before that.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.menu.Navigator
import androidx.appcompat.content.res.AppCompatResources
import app.units.format.FormatterFactory
import app.extensions.metaBuilder
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.ImageDetailViewModel
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment

/**
 * Edit Image
 * Lets the user edit the image Meta (Author, Source etc) as well as the
 * image point
 */
class ImageEditFragment :
    OoiEditFragment<Image, Image.Builder>(),
    GeoPickerFragment.GeoPickerListener,
    ImageLicenseFragment.LicenseListener {
    /**
     * Created in code in onCreateView rather than taken from the layout.
     */
    private var imageView: OoiPrimaryImageView? = null
    /**
     * Checked only when the workflow is PUBLISHED, and enabled only when the user holds PUBLISH
     * permission.
     */
    private var publishSwitch: MaterialSwitch? = null

    companion object Factory {
        /**
         * Creates an instance of [app.fragments.ImageEditFragment] for the
         * passed [Image].
         */
        @JvmStatic
        fun create(image: Image): ImageEditFragment = createWithOptions(image)

        /**
         * standaloneMode defaults to true, which matches the default isStandaloneMode falls back
         * to, and create uses both defaults.
         */
        @JvmStatic
        fun createWithOptions(
            image: Image,
            standaloneMode: Boolean = true,
            hideDeleteButton: Boolean = false
        ): ImageEditFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.edit_image)
            // Read again in onSavedAndClosed and onDeleted, where it takes precedence over the
            // view model's image id as the id reported to editListener.
            bundle.putString("ooi_id", image.id)
            bundle.putBoolean("standalone_mode", standaloneMode)
            BundleUtils.put(bundle, "image", image)
            bundle.putBoolean("hide_delete_button", hideDeleteButton)
            return ImageEditFragment().apply {
                arguments = bundle
            }
        }

        @JvmStatic
        private fun onEditClick(fragment: ImageEditFragment, view: View) {
            // Does nothing while the view model has no image loaded.
            fragment.viewModel.data.value?.run {
                fragment.showSubModule(ImageLicenseFragment.newInstance(this))
            }
        }

        @JvmStatic
        private fun onTipsClick(fragment: ImageEditFragment, view: View) {
            Navigator.navigate(
                fragment, ActionRequest.Config(
                    Navigator.NavigationTarget.CONTENT_IMAGE_RIGHTS
                )
            )
        }

        /**
         * The meta helpers build a fresh meta from the passed image's meta with one field
         * replaced. A null value is passed straight to that field's setter.
         */
        @JvmStatic
        private fun applySource(
            source: Source?,
            imageBuilder: Image.Builder,
            image: Image
        ) {
            imageBuilder.meta(image.meta.metaBuilder().source(source).build())
        }

        @JvmStatic
        private fun applyAuthor(
            author: Author?,
            imageBuilder: Image.Builder,
            image: Image
        ) {
            imageBuilder.meta(image.meta.metaBuilder().author(author).build())
        }

        @JvmStatic
        private fun applyLicense(
            license: License?,
            imageBuilder: Image.Builder,
            image: Image
        ) {
            imageBuilder.meta(image.meta.metaBuilder().license(license).build())
        }

        /**
         * Unlike the meta helpers, a null GeoJson leaves the builder's point unchanged. Otherwise
         * the builder receives the GeoJson's own point property.
         */
        @JvmStatic
        private fun applyPoint(
            point: GeoJson?,
            imageBuilder: Image.Builder,
            image: Image
        ) {
            point?.run { imageBuilder.point(this.point) }
        }
    }

    /**
     * Used only outside standalone mode.
     */
    @BaseFragment.Listener
    var editListener: ImageEditListener? = null

    /**
     * Falls back to true both when the flag is absent and when there are no arguments at all.
     */
    private val isStandaloneMode: Boolean
        get() = arguments?.getBoolean("standalone_mode", true) ?: true

    override val deleteDialogMessage: Int
        get() = R.string.alert_delete_text

    override val resetDialogMessage: Int
        get() = R.string.alert_reset_generic

    override val customLayoutId: Int
        get() = R.layout.layout_edit_image

    /**
     * Blank or null text becomes a null author: "  " gives null, while "abc" gives an Author named
     * "abc".
     */
    override fun onAuthorChanged(imageId: String, author: String?) {
        viewModel.update {
                image ->
            applyAuthor(author?.takeIf { !it.isBlank() }?.run { Author.builder().name(this).build() }, this, image)
        }
    }

    /**
     * Applies the same blank-to-null rule as the author, producing a Source.
     */
    override fun onSourceChanged(imageId: String, source: String?) {
        viewModel.update {
                image ->
            applySource(source?.takeIf { !it.isBlank() }?.run { Source.builder().name(this).build() }, this, image)
        }
    }

    override fun onLicenseChanged(imageId: String, license: License?) {
        viewModel.update {
                image ->
            applyLicense(license, this, image)
        }
    }

    override fun onPointChanged(fragment: GeoPickerFragment, point: GeoJson?) {
        viewModel.update {
                image ->
            applyPoint(point, this, image)
        }
    }

    override fun createViewModel(): AsyncDataViewModel<Image, Image.Builder> = ViewModelProvider(this)[ImageDetailViewModel::class.java]

    /**
     * In standalone mode the base class finishes. Otherwise the current image, which may be null,
     * is reported to editListener, and the fragment navigates back.
     */
    override fun onSavedAndClosed() {
        if (isStandaloneMode) {
            super.onSavedAndClosed()
        } else {
            val image = viewModel.data.value
            editListener?.onImageUpdated(arguments?.getString("ooi_id") ?: image?.id, image)
            handleNavigationBack()
        }
    }

    /**
     * Outside standalone mode, deletion goes through the same onImageUpdated callback as a save,
     * passing whatever the view model still holds.
     */
    override fun onDeleted() {
        if (isStandaloneMode) {
            super.onDeleted()
        } else {
            val image = viewModel.data.value
            editListener?.onImageUpdated(arguments?.getString("ooi_id") ?: image?.id, image)
            handleNavigationBack()
        }
    }

    override val hasMapBox get() = false

    /**
     * Opens a point picker seeded with the current point and sets this fragment as its target with
     * request code 0. It returns without effect while no image is loaded.
     */
    override fun onEditGeometry() {
        val image = viewModel.data.value ?: return

        val geoPicker = GeoPickerFragment.newInstance(
            GeoPickerFragment.GeometryType.POINT, image.point
        )
        geoPicker.setTargetFragment(this, 0)
        delegate.showFragment(geoPicker, null)
    }

    /**
     * Null data leaves both views as they were. A missing meta or any workflow other than
     * PUBLISHED unchecks the switch.
     */
    override fun bindData(data: Image?) {
        data ?: return
        imageView?.run {
            this.bind(
                OAX(requireContext()),
                OAGlide.with(this@ImageEditFragment),
                FormatterFactory.create(requireContext()),
                data
            )
        }
        publishSwitch?.run {
            isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED
        }
    }

    /**
     * Re-applies the navigation icon each time the base class refreshes the toolbar.
     */
    override fun refreshToolbarState() {
        super.refreshToolbarState()
        updateNavigationIcon()
    }

    /**
     * An absent hide_delete_button flag counts as false, so only the base class decides
     * visibility.
     */
    override val isDeleteButtonVisible get() = super.isDeleteButtonVisible && (arguments?.getBoolean("hide_delete_button") != true)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the layout; if it yields no view, no setup happens.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(view)
        toolbar?.run {
            navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)
        }
        val contentContainer = layoutHolder.findView(R.id.content_container) as ViewGroup?
        val imageView = OoiPrimaryImageView(requireContext()).also {
            contentContainer?.addView(it, 0)
        }
        this.imageView = imageView

        // These casts are non-null, so the layout must contain both buttons or view creation
        // throws.
        val editButton = layoutHolder.findView(R.id.edit_button) as SelectionButton
        val tipsButton = layoutHolder.findView(R.id.tips_button) as SelectionButton
        editButton.setOnClickListener { onEditClick(this, it) }
        tipsButton.setOnClickListener { onTipsClick(this, it) }

        rightButton?.run { visibility = View.GONE }

        // The !! below requires switch_publish to exist in the layout.
        publishSwitch = layoutHolder.findView(R.id.switch_publish) as MaterialSwitch?
        registerCompoundButtonListener(publishSwitch!!, createPublishSwitchListener())
        return layoutHolder.view
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        publishSwitch?.run { isEnabled = permissions.contains(Permission.PUBLISH) }
    }
}
