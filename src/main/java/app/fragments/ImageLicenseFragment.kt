/*
 * Lets the user pick a license for one image and decide whether it has an author and a source,
 * reporting each choice to a LicenseListener as it happens. newInstance packs the image id and its
 * current license id, author name and source name into the arguments, and onCreate reads them
 * back, preferring saved state. onCreateView binds the views and sets the author and source radio
 * pairs without notifying. onActivityCreated then wires the text fields to the signed-in user's
 * names and fills the license list once the view model delivers it. The license id and the author
 * and source text and flags are the shared state that every handler reads and updates.
 */
package app.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.license.LicenseItemView
import app.ui.fragments.EditableListener
import app.viewmodel.ImageLicensesViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import androidx.core.view.children

/**
 * Shows the fragment to change license of a given image.
 */
class ImageLicenseFragment : MapContainerFragment() {
    /**
     * Receives every license, author and source change; all calls go through safe calls, so with
     * no listener set the choices only update the views.
     */
    @BaseFragment.Delegation
    private var listener: LicenseListener? = null
    private lateinit var viewModel: ImageLicensesViewModel

    private lateinit var imageId: String
    private var loadingState: LoadingStateView? = null
    private var licenseLayout: LinearLayout? = null

    /**
     * Null means the terms option at the top of the list is chosen rather than a license from the
     * view model.
     */
    private var currentLicenseId: String? = null

    private var authorEdit: EditText? = null
    private var authorFreeTextRadio: RadioButton? = null
    private var noAuthorRadio: RadioButton? = null
    /**
     * When true, the "no author" radio is checked and null is reported as the author; it starts
     * true when the image had no author name.
     */
    private var noAuthor: Boolean = false

    /**
     * Typed author text; when this is null or blank, applyAuthorSelection reports the field's hint
     * instead.
     */
    private var currentAuthorText: String? = null

    private var sourceEdit: EditText? = null
    private var sourceFreeTextRadio: RadioButton? = null
    private var noSourceRadio: RadioButton? = null
    private var noSource: Boolean = false

    private var currentSourceText: String? = null

    interface LicenseListener {
        fun onLicenseChanged(imageId: String, license: License?)
        fun onSourceChanged(imageId: String, source: String?)
        fun onAuthorChanged(imageId: String, author: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImageLicensesViewModel::class.java)

        // A missing id becomes the empty string, so imageId is always initialized.
        imageId = arguments?.getString(OOI_ID, "") ?: ""

        // A value in saved state wins over the arguments; if the license id is null in both, the
        // terms option stays selected.
        currentLicenseId = savedInstanceState?.getString(CURRENT_LICENSE_ID) ?: arguments?.getString(CURRENT_LICENSE_ID)

        currentAuthorText = savedInstanceState?.getString(CURRENT_AUTHOR_TEXT) ?: arguments?.getString(CURRENT_AUTHOR_TEXT)

        currentSourceText = savedInstanceState?.getString(CURRENT_SOURCE_TEXT) ?: arguments?.getString(CURRENT_SOURCE_TEXT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container).apply {
            setupToolbar(findView<Toolbar>(R.id.toolbar))

            loadingState = findView(R.id.loading_state)
            licenseLayout = findView(R.id.license_layout)

            noAuthor = currentAuthorText == null
            authorEdit = findView(R.id.author)
            authorFreeTextRadio = findView(R.id.checkbox_author_free_text)
            noAuthorRadio = findView(R.id.checkbox_no_author)
            authorFreeTextRadio?.setOnClickListener { onAuthorFreeTextClicked() }
            noAuthorRadio?.setOnClickListener { onNoAuthorClicked() }
            // Passing false syncs the radios to the starting state without firing onAuthorChanged,
            // so opening the screen reports nothing.
            applyAuthorSelection(false)

            noSource = currentSourceText == null
            sourceEdit = findView(R.id.source)
            sourceFreeTextRadio = findView(R.id.checkbox_source_free_text)
            noSourceRadio = findView(R.id.checkbox_no_source)
            sourceFreeTextRadio?.setOnClickListener { onSourceFreeTextClicked() }
            noSourceRadio?.setOnClickListener { onNoSourceClicked() }
            applySourceSelection(false)
        }
        val view = layout.view
        markInsetsDirty(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The user's author and source names become the hints, which serve as defaults when the
        // field text is blank.
        UserAccessGate.observeUser(this) { user ->
            val authorName = user?.meta?.author?.name ?: ""
            authorEdit?.hint = authorName
            // If the image's author equals the user's name, the field stays empty and the hint
            // shows it; for example, both being "Ann" leaves the text blank, and a later report
            // falls back to the hint "Ann".
            if (currentAuthorText != authorName) {
                authorEdit?.setText(currentAuthorText)
            }

            // Added after setText so that filling the field does not count as an edit; any later
            // change selects the free-text radio and reports the text.
            authorEdit?.addTextChangedListener(object : EditableListener() {
                override fun onEditableChanged(editable: Editable) {
                    currentAuthorText = editable.toString()
                    noAuthor = false
                    applyAuthorSelection()
                }
            })

            val sourceName = user?.meta?.source?.name ?: ""
            sourceEdit?.hint = sourceName
            if (currentSourceText != sourceName) {
                sourceEdit?.setText(currentSourceText)
            }

            sourceEdit?.addTextChangedListener(object : EditableListener() {
                override fun onEditableChanged(editable: Editable) {
                    currentSourceText = editable.toString()
                    noSource = false
                    applySourceSelection()
                }
            })
        }

        // Stays busy until the license list arrives; a null list shows the error state with a
        // reload action instead.
        loadingState?.setState(LoadingStateView.State.BUSY)

        viewModel.getImageLicenses().observe(viewLifecycleOwner) {
            if (it != null) {
                loadingState?.setState(LoadingStateView.State.IDLE)
                licenseLayout?.apply {
                    // The first row stands for the terms option: its null tag matches a null
                    // currentLicenseId in refreshLicenseRadios.
                    addView(LicenseItemView(requireContext()).apply {
                        setText(getString(R.string.license_licenseType_oaTerms))
                        setRadioButton(currentLicenseId == null)
                        tag = null
                        setOnClickListener {
                            currentLicenseId = null
                            refreshLicenseRadios()
                            listener?.onLicenseChanged(imageId, null)
                        }
                    })

                    for (license in it) {
                        addView(LicenseItemView(requireContext()).apply {
                            setText(license.title)
                            // The tag holds the license id so refreshLicenseRadios can find the
                            // chosen row without keeping a separate map.
                            tag = license.id
                            setRadioButton(license.id == currentLicenseId)
                            setOnClickListener {
                                currentLicenseId = license.id
                                refreshLicenseRadios()
                                // Only the id and the title, passed as the short title, go into
                                // the License built here.
                                listener?.onLicenseChanged(imageId, License.builder().id(license.id).shortTitle(license.title).build())
                            }
                        })
                    }
                    // Re-checks every row against currentLicenseId after all rows have been added.
                    refreshLicenseRadios()
                }
            } else {
                loadingState?.setState(LoadingStateView.State.ERRONEOUS)
                loadingState?.setOnReloadClickListener { viewModel.reload() }
            }
        }
    }

    /**
     * Keeps only the row whose tag equals currentLicenseId checked; children that are not
     * LicenseItemView are skipped, and a null layout yields no rows.
     */
    private fun refreshLicenseRadios() {
        for (view in licenseLayout?.children.orEmpty()) {
            val licenseView = view as? LicenseItemView ?: continue
            val id = licenseView.tag as? String
            licenseView.setRadioButton(id == currentLicenseId)
        }
    }

    private fun onAuthorFreeTextClicked() {
        noAuthor = false
        applyAuthorSelection()
    }

    private fun onNoAuthorClicked() {
        noAuthor = true
        applyAuthorSelection()
    }

    /**
     * Both radios are set by hand so they act as one group, and with notifyListener false only the
     * radios change. For example, noAuthor false with currentAuthorText "  " and hint "Ann"
     * reports "Ann", while noAuthor true reports null.
     */
    private fun applyAuthorSelection(notifyListener: Boolean = true) {
        if (noAuthor) {
            authorEdit?.clearFocus()
            authorFreeTextRadio?.isChecked = false
            noAuthorRadio?.isChecked = true

            if (notifyListener) {
                listener?.onAuthorChanged(imageId, null)
            }
        } else {
            authorFreeTextRadio?.isChecked = true
            noAuthorRadio?.isChecked = false

            if (notifyListener) {
                val authorText = when {
                    !currentAuthorText.isNullOrBlank() -> currentAuthorText
                    else -> authorEdit?.hint?.toString()
                }
                listener?.onAuthorChanged(imageId, authorText)
            }
        }
    }

    private fun onSourceFreeTextClicked() {
        noSource = false
        applySourceSelection()
    }

    private fun onNoSourceClicked() {
        noSource = true
        applySourceSelection()
    }

    /**
     * Mirrors applyAuthorSelection for the source: it reports null when noSource is set, and
     * otherwise the typed text or, if that is null or blank, the hint set from the user's source
     * name.
     */
    private fun applySourceSelection(notifyListener: Boolean = true) {
        if (noSource) {
            sourceEdit?.clearFocus()
            sourceFreeTextRadio?.isChecked = false
            noSourceRadio?.isChecked = true

            if (notifyListener) {
                listener?.onSourceChanged(imageId, null)
            }
        } else {
            sourceFreeTextRadio?.isChecked = true
            noSourceRadio?.isChecked = false

            if (notifyListener) {
                val sourceText = when {
                    !currentSourceText.isNullOrBlank() -> currentSourceText
                    else -> sourceEdit?.hint?.toString()
                }
                listener?.onSourceChanged(imageId, sourceText)
            }
        }
    }

    companion object {
        /**
         * Stored in the arguments as an int string resource id; this class never reads it back.
         */
        private const val MODULE_TITLE_ID = "module_title_id"
        private const val OOI_ID = "ooi_id"
        private const val CURRENT_LICENSE_ID = "current_license_id"
        private const val CURRENT_AUTHOR_TEXT = "current_author_text"
        private const val CURRENT_SOURCE_TEXT = "current_source_text"

        @JvmStatic
        fun newInstance(image: Image): ImageLicenseFragment {
            val arguments = Bundle()
            arguments.putInt(MODULE_TITLE_ID, R.string.license_information)
            arguments.putString(OOI_ID, image.id)
            // Any of these may be null when the image lacks meta, license, author or source; a
            // null author or source later starts that section on its "no" radio.
            arguments.putString(CURRENT_LICENSE_ID, image.meta?.license?.id)

            arguments.putString(CURRENT_AUTHOR_TEXT, image.meta?.author?.name)

            arguments.putString(CURRENT_SOURCE_TEXT, image.meta?.source?.name)
            return ImageLicenseFragment().apply { this.arguments = arguments }
        }
    }
}
