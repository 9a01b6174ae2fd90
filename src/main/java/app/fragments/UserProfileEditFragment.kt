/*
 * Edits the signed-in user's own profile. A view model loads the user; the fragment fills text
 * fields and selection buttons from it, and every edit goes back through viewModel.updateUser,
 * which receives a builder and the current data. Picker screens are placed in a child container
 * and report back through the listener interfaces the class implements, and those callbacks call
 * updateUser too. AlertDialogFragment results all arrive in onButtonClick and are routed by tag.
 * Saving flushes the text listeners, validates the names, saves and navigates back; leaving with
 * savable changes first asks through a discard dialog.
 */
package app.fragments

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Gender
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.UserClientEdit
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.community.userprofile.views.UserProfileEditHeaderView
import com.zendelix.showcase.framework.MapContainerFragment
import app.binding.LayoutHolder
import app.extensions.addressBuilder
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import app.extensions.contactBuilder
import app.extensions.findBackgroundImage
import app.extensions.findProfileImage
import app.extensions.textsBuilder
import app.extensions.toApiLocation
import app.extensions.webProfileBuilder
import app.ui.QualificationsFragment
import app.ui.RegionPickerFragment
import app.ui.SocialLinksFragment
import app.ui.SocialLinksFragment.SocialNetwork
import app.viewmodel.SuggestViewModel
import app.viewmodel.UserViewModel3
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.duration.DateTimeText
import app.edit.ImagePickerDialog
import app.categorypicker.CategoryPickerFragment
import app.gallery.ImageViewerFragment
import app.live.CategoryFilterType
import app.action.Renderer
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import dialog.AlertDialogFragment
import dialog.DatePickerFragment
import java.util.Calendar

/**
 * Two different RegionPickerFragment types are in play. The one in this package, through Listener,
 * is the single-region search used for the home base. The imported one, through RegionListener,
 * picks the favourite places. Each picker screen opened here replaces the content of
 * fragment_container_sub_module and is added to the child back stack.
 */
class UserProfileEditFragment : MapContainerFragment(),
    View.OnClickListener,
    AlertDialogFragment.ButtonListener,
    CategoryPickerFragment.SelectionCallback,
    QualificationsFragment.QualificationsListener,
    app.fragments.RegionPickerFragment.Listener,
    SocialLinksFragment.SocialLinksListener,
    ImagePickerDialog.Listener,
    ImageEditListener,
    RegionPickerFragment.RegionListener,
    DatePickerFragment.DateChangeListener {

    // Views
    private var loadingStateView: LoadingStateView? = null

    /**
     * Hidden in onCreateView and made visible only when the observer receives a non-null user, so
     * no field can be edited before data exists.
     */
    private var inputContainer: ViewGroup? = null

    /**
     * Filled once per view from the direct children of content_container that implement Renderer.
     * bindUser renders each of them with every user it binds.
     */
    private var sectionViews: List<Renderer>? = null

    private var firstNameEdit: TextInputEditText? = null

    private var lastNameEdit: TextInputEditText? = null

    private var phoneEdit: TextInputEditText? = null

    private var streetEdit: TextInputEditText? = null

    private var zipEdit: TextInputEditText? = null

    private var cityEdit: TextInputEditText? = null

    /**
     * Has no text listener. A country choice reaches the view model only through the item click
     * listener that bindUser installs after the country list loads.
     */
    private var countryView: AutoCompleteTextView? = null

    private var genderButton: SelectionButton? = null

    private var birthdayButton: SelectionButton? = null

    private var homebaseButton: SelectionButton? = null

    private var aboutMeEdit: TextInputEditText? = null

    private var webSocialButton: SelectionButton? = null

    private var favoriteActivitiesButton: SelectionButton? = null

    private var favoritePlacesButton: SelectionButton? = null

    private var qualificationsButton: SelectionButton? = null

    /**
     * Maps each text field to the listener that writes its text into the view model.
     * setEditTextSafely looks the listener up here to detach and reattach it, and
     * clearTextWatchers flushes every value in this map.
     */
    private var textWatchers: MutableMap<EditText?, EditableListener>? = null

    // The viewmodel and formatter for this fragment
    private lateinit var viewModel: UserViewModel3
    private lateinit var formatter: FormatterFactory
    /**
     * Converts the birthday both ways: millis to an ISO timestamp in onDateChanged, and timestamp
     * to date in bindUser.
     */
    private lateinit var dateFormatter: DateFormatter


    /**
     * Enabled or disabled from viewModel.canSave() on every non-null user emission.
     */
    private var saveButton: StandardButton? = null

    /**
     * Creates the view model and formatters, which are lateinit and must exist before onCreateView
     * and the observers use them. Only the presence of the user id key is checked; its value is
     * not read here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null && arguments.containsKey(ARGS_KEY_USER_ID)) {
            // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
            // survives a configuration change of the fragment.
            viewModel = ViewModelProvider(this).get(UserViewModel3::class.java)
            formatter = FormatterFactory.create(requireContext())
            dateFormatter = formatter.createDateFormatter()
        } else {
            // Thrown when the arguments are missing or lack the key. createForUserId always writes
            // the key, even with a null id, so fragments built there pass this check.
            throw RuntimeException("Cant be started without id argument")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_profile_module, inflater, container)
        // A new map is made for every view, so listeners bound to an earlier view's fields are
        // never reused.
        textWatchers = LinkedHashMap()

        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        updateNavigationIcon()
        // If showDiscardDialogIfNeeded put up the dialog, the screen stays open and the dialog's
        // buttons decide what happens; otherwise navigation goes back at once.
        toolbar?.setNavigationOnClickListener { _ ->
            if (!showDiscardDialogIfNeeded()) {
                handleNavigationBack()
            }
        }

        saveButton = holder.findView(R.id.button_save)
        saveButton?.setOnClickListener { _ ->
            clearTextWatchers()
            if (validateNames()) {
                viewModel.saveChanges()
                handleNavigationBack()
            }
        }

        // Input fields
        firstNameEdit = holder.findView(R.id.first_name)
        textWatchers?.put(firstNameEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // Clearing the field never writes an empty first name. Example: stored "Ana" and
                // the field is cleared, so "Ana" is written back. Stored null or "  " and the
                // field is cleared, so a single space is written. validateNames still treats that
                // space as blank.
                if (editable.isEmpty()) {
                    viewModel.updateUser { builder, currentData ->
                        if (currentData.firstName == null || currentData.firstName.isBlank()) {
                            // Don't send empty value
                            builder.firstName(" ")
                        } else {
                            builder.firstName(currentData.firstName)
                        }
                    }
                } else {
                    viewModel.updateUser { builder, currentData ->
                        builder.firstName(editable.toString())
                    }
                }
            }
        })

        lastNameEdit = holder.findView(R.id.last_name)
        textWatchers?.put(lastNameEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // Same rule as the first name. An empty field keeps the stored last name, or
                // writes a single space when the stored one is null or blank.
                if (editable.isEmpty()) {
                    viewModel.updateUser { builder, currentData ->
                        if (currentData.lastName == null || currentData.lastName.isBlank()) {
                            // Don't send empty value
                            builder.lastName(" ")
                        } else {
                            builder.lastName(currentData.lastName)
                        }
                    }
                } else {
                    viewModel.updateUser { builder, currentData ->
                        builder.lastName(editable.toString())
                    }
                }
            }
        })

        phoneEdit = holder.findView(R.id.phone)
        // Don't show phone input
        phoneEdit?.visibility = View.GONE
        holder.findView<View>(R.id.phone_layout)?.visibility = View.GONE
        // The phone listener rebuilds the contact from the current one and changes only the phone.
        // The field is hidden but is still registered and filled by bindUser.
        textWatchers?.put(phoneEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                viewModel.updateUser { builder, currentData ->
                    builder.contact(currentData.contact.contactBuilder().phone(editable.toString()).build())
                }
            }
        })

        streetEdit = holder.findView(R.id.street)
        textWatchers?.put(streetEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // The existing contact and address are copied and only streetAddress is replaced,
                // so the other address fields are kept. addressBuilder is called on a possibly
                // null address, so this also works for a user with no contact or address yet.
                viewModel.updateUser { builder, currentData ->
                    builder.contact(currentData.contact.contactBuilder()
                        .address(currentData.contact?.address.addressBuilder()
                            .streetAddress(editable.toString()).build()).build())
                }
            }
        })

        zipEdit = holder.findView(R.id.zip)
        textWatchers?.put(zipEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // Same copy-and-replace pattern as the street field, changing only zipcode.
                viewModel.updateUser { builder, currentData ->
                    builder.contact(currentData.contact.contactBuilder()
                        .address(currentData.contact?.address.addressBuilder()
                            .zipcode(editable.toString()).build()).build())
                }
            }
        })

        cityEdit = holder.findView(R.id.city)
        textWatchers?.put(cityEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // Same copy-and-replace pattern as the street field, changing only town.
                viewModel.updateUser { builder, currentData ->
                    builder.contact(currentData.contact.contactBuilder()
                        .address(currentData.contact?.address.addressBuilder()
                            .town(editable.toString()).build()).build())
                }
            }
        })

        countryView = holder.findView(R.id.country)

        // Buttons
        genderButton = holder.findView(R.id.gender)

        birthdayButton = holder.findView(R.id.date_of_birth)

        homebaseButton = holder.findView(R.id.homebase)
        // Opens a search limited to REGION suggestions from the API source. The chosen result
        // comes back through onOoiSelected, which sets the primary region.
        homebaseButton?.setOnClickListener { _ ->
            val regionSearch = app.fragments.RegionPickerFragment.newInstance(
                listOf(SuggestViewModel.SuggestSource.API),
                SuggestQuery.builder().type(Suggestion.Type.REGION).build(),
                getString(R.string.region_search_placeholder))
            // Each picker is opened only when canExecuteTransaction allows it; otherwise the click
            // does nothing.
            if (canExecuteTransaction()) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, regionSearch)
                    .addToBackStack(null)
                    .commit()
            }
        }

        qualificationsButton = holder.findView(R.id.qualifications)
        qualificationsButton?.setOnClickListener { _ ->
            hideKeyboard()
            if (canExecuteTransaction()) {
                // The current qualifications are passed as an id set so the picker can preselect
                // them. With no loaded user the set is empty. The result arrives in
                // onQualificationsSelected.
                val qualificationIds = CollectionUtils.asIdSet(viewModel.user.value?.outdoorQualifications ?: emptyList())
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, QualificationsFragment.newInstance(qualificationIds))
                    .addToBackStack(null)
                    .commit()
            }
        }

        webSocialButton = holder.findView(R.id.web_and_social)
        webSocialButton?.setOnClickListener { _ ->
            val currentUser = viewModel.user.value ?: return@setOnClickListener
            hideKeyboard()
            if (canExecuteTransaction()) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, SocialLinksFragment.newInstance(currentUser))
                    .addToBackStack(null)
                    .commit()
            }
        }

        aboutMeEdit = holder.findView(R.id.about_me)
        textWatchers?.put(aboutMeEdit, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                viewModel.updateUser { builder, currentData ->
                    builder.texts(currentData.texts.textsBuilder().aboutMe(editable.toString()).build())
                }
            }
        })

        favoriteActivitiesButton = holder.findView(R.id.favorite_activities)
        // The current favoured sports are preselected by id. Selections come back through
        // onCategorySelectionChanged, which replaces the whole list.
        favoriteActivitiesButton?.setOnClickListener { _ ->
            val sportIds = CollectionUtils.asIdSet(viewModel.user.value?.favoredSports ?: emptyList())
            // Pick favorite categories
            val selectDialog: CategoryPickerFragment = CategoryPickerFragment.createBuilder()
                .setTreeSource(CategoryFilterType.CategoryTypesCompanion.FAVORED_SPORTS)
                .setModuleTitle(getString(R.string.favoriteActivities))
                .setPreselectedItems(sportIds)
                .build()
            if (canExecuteTransaction()) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, selectDialog)
                    .addToBackStack(null)
                    .commit()
            }
        }

        favoritePlacesButton = holder.findView(R.id.favorite_places)
        favoritePlacesButton?.setOnClickListener { _ ->
            if (canExecuteTransaction()) {
                // The current favourite region ids are handed to the picker as a list. The
                // picker's result comes back through onRegionsLoaded.
                val regionIds = CollectionUtils.asIdList(viewModel.user.value?.regions ?: emptyList())
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, RegionPickerFragment.newInstance(regionIds))
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Content stays hidden until the user has been loaded
        loadingStateView = holder.findView(R.id.loading_state)

        inputContainer = holder.findView(R.id.input_content_container)
        inputContainer?.visibility = View.GONE

        // Header with profile and background image
        val userPrimaryImage = holder.findView<UserProfileEditHeaderView>(R.id.user_primary_image)
        // Taps on the header images are delivered to onClick, which tells the background view from
        // the profile view by the view's tag.
        userPrimaryImage.setListeners(this)

        // Hide the address info when in-app purchases are disabled
        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            holder.findView<TextView>(R.id.address_info)?.visibility = View.GONE
        }

        // Find the content container and the renderable sections if available
        val container = holder.findView<ViewGroup>(R.id.content_container)
        // Only direct children are checked, so a Renderer nested deeper in the layout is not
        // rendered.
        sectionViews = container.children.filterIsInstance<Renderer>().toList()

        markInsetsDirty(holder.view)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Set load state of loading screen to busy
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // The observer runs for every emission. A non-null user shows the form, refreshes the save
        // button and rebinds all fields. A null user shows an error state whose reload button asks
        // the view model to load again.
        viewModel.user.observe(lifecycleOwner) { user ->
            if (user != null) {
                loadingStateView?.setState(LoadingStateView.State.IDLE)
                inputContainer?.visibility = View.VISIBLE
                // Saving is enabled only when the view model reports changes that can be saved.
                saveButton?.isEnabled = viewModel.canSave()

                // Bind user data
                bindUser(user)
            } else {
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                loadingStateView?.setMessage(getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener { _ -> viewModel.reloadUser() }
            }
        }
    }

    /**
     * Handles every AlertDialogFragment shown here and dispatches on the fragment tag. All
     * branches need a loaded user; with none, the method returns before doing anything.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        val user = viewModel.user.value ?: return

        if (DISCARD_DATA_DIALOG == fragment.tag) {
            fragment.dismiss()

            // which is one of the DialogInterface button constants here. The neutral Cancel button
            // matches neither branch, so the dialog is dismissed and the screen stays open.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Save changes
                    clearTextWatchers()
                    if (validateNames()) {
                        viewModel.saveChanges()
                        handleNavigationBack()
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Close without saving
                    handleNavigationBack()
                }
            }
        }
        if (DIALOG_CHANGE_PROFILE_IMAGE == fragment.tag || DIALOG_CHANGE_BACKGROUND_IMAGE == fragment.tag) {
            val kind: ImageSnippet.Relation = if (DIALOG_CHANGE_PROFILE_IMAGE == fragment.tag) ImageSnippet.Relation.IS_PROFILE else ImageSnippet.Relation.IS_BACKGROUND
            // The tag decides which image the dialog acted on. If the user no longer has that
            // image, the click is dropped.
            val image: Image = (if (kind == ImageSnippet.Relation.IS_PROFILE) user.findProfileImage() else user.findBackgroundImage()) ?: return

            // Do actions on fragment transactions
            if (!canExecuteTransaction()) return

            // These indices follow the order of the item list built in onClick: view, change,
            // edit, remove. Reordering that list requires changing these cases too.
            when (which) {
                0 -> {
                    // View
                    delegate.showFragment(ImageViewerFragment.newInstance(
                        CollectionUtils.wrap(image),
                        0, true, true), null)
                }
                1 -> {
                    // Change image
                    showImagePicker(kind)
                }
                // The class implements ImageEditListener, and its onImageUpdated applies updates
                // and removals coming from the editor.
                2 -> {
                    // Open image editor fragment
                    childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_sub_module, ImageEditFragment.createWithOptions(image, false, true))
                        .addToBackStack(null)
                        .commit()
                }
                3 -> {
                    // Remove image
                    viewModel.removeImage(image)
                }
            }
        }
        // which > -1 lets only list positions through and excludes the negative button constants.
        // itemIds and dialogItems are parallel lists read at the same index, and getOrNull drops
        // any out-of-range position. The name goes into the address and the code into the client
        // edit.
        if (DIALOG_CHANGE_COUNTRY == fragment.tag && which > -1) {
            if (fragment.itemIds == null || fragment.dialogItems == null) return
            val codes = fragment.itemIds ?: return
            val code = codes.getOrNull(which) ?: return
            val names = fragment.dialogItems ?: return
            val name = names.getOrNull(which) ?: return
            viewModel.updateUser { builder, currentData ->
                builder.contact(currentData.contact.contactBuilder()
                    .address(currentData.contact?.address.addressBuilder()
                        .country(name).build()).build())
                builder.clientEdit(UserClientEdit.builder().countryId(code).build())
            }
        }
        // which indexes Gender.values() directly. This matches the dialog built in bindUser, whose
        // items are generated in that same order. Example: tapping the second item gives which 1,
        // which selects Gender.values()[1]. The cancel button is BUTTON_NEGATIVE and is excluded.
        if (DIALOG_CHANGE_GENDER == fragment.tag && which != DialogInterface.BUTTON_NEGATIVE) {
            viewModel.updateUser { builder, currentData ->
                builder.gender(Gender.values()[which])
            }
        }
        // Reached for every tag, so any dialog handled here is closed after its branch runs.
        fragment.dismiss()
    }

    override fun refreshToolbarState() {
        super.refreshToolbarState()

        // The icon is reapplied after the base refresh, so this fragment's icon is the one left on
        // the toolbar.
        updateNavigationIcon()
    }

    private fun updateNavigationIcon() {
        // AppCompatResources is used so vector drawables load on older API levels as well.
        toolbar?.navigationIcon = AppCompatResources.getDrawable(requireContext(), 2131231266)
    }

    /**
     * The last name is checked before the first name, and only the first failure gets focus and a
     * toast. Example: both blank gives only the last-name message. The check reads the fields, not
     * the view model. A missing field, or text such as " ", counts as blank.
     */
    fun validateNames(): Boolean {
        var valid = false
        when {
            lastNameEdit?.text.isNullOrBlank() -> {
                lastNameEdit?.requestFocus()
                Toast.makeText(context, R.string.userprofile_edit_lastNameRequired, Toast.LENGTH_SHORT).show()
            }
            firstNameEdit?.text.isNullOrBlank() -> {
                firstNameEdit?.requestFocus()
                Toast.makeText(context, R.string.userprofile_edit_firstNameRequired, Toast.LENGTH_SHORT).show()
            }
            else -> {
                valid = true
            }
        }
        return valid
    }

    /**
     * The else branch catches any Gender constant beyond the three named ones. The same labels
     * feed the gender button sub text and the dialog items, so both always match.
     */
    fun genderLabel(gender: Gender): String {
        @StringRes val labelRes: Int
        when (gender) {
            Gender.MALE -> {
                labelRes = R.string.gender_male
            }
            Gender.FEMALE -> {
                labelRes = R.string.gender_female
            }
            Gender.OTHER -> {
                labelRes = R.string.gender_undefined
            }
            // Any other value
            else -> {
                labelRes = R.string.gender_prefernottosay
            }
        }
        return getString(labelRes)
    }

    fun showImagePicker(kind: ImageSnippet.Relation) {
        // The tag records which image the picker is for. onImageSelected and onImagesSelected read
        // it back, and any tag other than the profile tag is treated as background.
        val tag = if (kind == ImageSnippet.Relation.IS_PROFILE) IMAGE_PICKER_PROFILE_TAG else IMAGE_PICKER_BG_TAG
        val dialogFragment = ImagePickerDialog.newInstance()
        showDialog(dialogFragment, tag)
    }

    /**
     * The user is read before the lookup, and its meta author and source are copied onto the new
     * image together with the optional location and the relation. A null image from the lookup
     * adds nothing. true is returned without waiting for the lookup's result.
     */
    override fun onImageSelected(fragment: ImagePickerDialog, uri: Uri, location: Location?): Boolean {
        val currentUser = viewModel.user.value
        viewModel.getImageForUri(uri.toString()) { image ->
            if (image == null) {
                return@getImageForUri
            }
            val relation: ImageSnippet.Relation = if (IMAGE_PICKER_PROFILE_TAG == fragment.tag) ImageSnippet.Relation.IS_PROFILE else ImageSnippet.Relation.IS_BACKGROUND
            val updatedImage = image.newBuilder()
                .point(location?.toApiLocation())
                .meta(Meta.builder()
                    .author(currentUser?.meta?.author)
                    .source(currentUser?.meta?.source)
                    .build())
                .addRelation(relation)
                .build()
            viewModel.addImage(updatedImage)
        }
        return true
    }

    /**
     * Only the first image of a non-empty list is used, with the relation taken from the picker's
     * tag. An empty list changes nothing.
     */
    override fun onImagesSelected(fragment: ImagePickerDialog, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }

        val relation: ImageSnippet.Relation = if (IMAGE_PICKER_PROFILE_TAG == fragment.tag) ImageSnippet.Relation.IS_PROFILE else ImageSnippet.Relation.IS_BACKGROUND
        val image = images[0].newBuilder().addRelation(relation).build()
        viewModel.addImage(image)
    }

    /**
     * A null data value means removal. The first image in the user's images whose id matches is
     * removed, and if none matches nothing happens. Non-null data replaces the image through
     * updateUserImage. A null id or a missing user is ignored.
     */
    override fun onImageUpdated(id: String?, data: Image?) {
        val currentUser = viewModel.user.value ?: return
        if (id == null) return
        if (data == null) {
            // Remove the image
            val images = currentUser.images ?: return
            for (image in images) {
                if (id == image.id) {
                    viewModel.removeImage(image)
                    return
                }
            }
        } else {
            viewModel.updateUserImage(data)
        }
    }

    override fun onDateChanged(fragment: DatePickerFragment, newDate: Long) {
        // The picked millis become an ISO timestamp. bindUser parses that timestamp back for
        // display and for the picker's initial date.
        viewModel.updateUser { builder, currentData ->
            builder.birthday(dateFormatter.dateFromMillis(newDate).isoTimestamp())
        }
    }

    /**
     * The base class gets the back press first. After that, savable changes open the discard
     * dialog; otherwise navigation goes back. Every path returns true, so the press is always
     * consumed here.
     */
    override fun consumeBackPress(): Boolean {
        if (super.consumeBackPress()) {
            return true
        }

        if (showDiscardDialogIfNeeded()) {
            return true
        }

        handleNavigationBack()
        return true
    }

    /**
     * Yes saves through onButtonClick, No leaves without saving, and Cancel keeps the screen open.
     * Each path is handled under DISCARD_DATA_DIALOG.
     */
    private fun showDiscardDialogIfNeeded(): Boolean {
        // With changes to save, the discard dialog is shown and true is returned, so the caller
        // must not close. The dialog's buttons decide later.
        if (viewModel.canSave()) {
            // Intercept close when view has unsaved data
            showDialog(AlertDialogFragment.builder()
                .message(context?.getString(R.string.alert_discard_changes))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.cancel))
                .negativeButton(getString(R.string.no))
                .build(), DISCARD_DATA_DIALOG)
            return true
        }
        return false
    }

    override fun onLocationSelected(fragment: app.fragments.RegionPickerFragment, locationSuggestion: LocationSuggestion) {
        // Not needed here
    }

    override fun onCoordinateSelected(fragment: app.fragments.RegionPickerFragment, coordinateSuggestion: CoordinateSuggestion) {
        // Not needed here
    }

    /**
     * The search screen is popped before the primary region is replaced with the suggestion's id
     * and title. Without a transaction allowed, the selection is dropped entirely, including the
     * pop.
     */
    override fun onOoiSelected(fragment: app.fragments.RegionPickerFragment, regionSuggestion: OoiSuggestion) {
        if (!canExecuteTransaction()) {
            return
        }

        // Close fragment that called this function
        childFragmentManager.popBackStack()

        // Update primary region
        viewModel.updateUser { builder, currentData ->
            builder.primaryRegion(RelatedRegion.builder().id(regionSuggestion.id).title(regionSuggestion.title).build())
        }
    }

    /**
     * The sub text always shows the picker's regions. The user is updated only when the id sets
     * differ, and sets ignore order and duplicates. Example: stored {a, b} and picked [b, a] means
     * no write; picked [a] writes regions [a].
     */
    override fun onRegionsLoaded(fragment: RegionPickerFragment, regions: List<OoiDetailed>) {
        val currentUser = viewModel.user.value
        val userRegionIds = CollectionUtils.asIdSet(currentUser?.regions ?: emptyList<RelatedRegion>())

        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", regions) { regionDetailed -> regionDetailed.title })

        val selectedRegionIds = CollectionUtils.asIdSet(regions)
        if (selectedRegionIds != userRegionIds) {
            viewModel.updateUser { builder, currentData ->
                builder.regions(regions.map { detailed ->
                    RelatedRegion.builder()
                        .id(detailed.id)
                        .title(detailed.title)
                        .build()
                })
            }
        }
    }

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // The whole favoured sports list is replaced by the new selection, not merged.
        viewModel.updateUser { builder, currentData ->
            builder.favoredSports(selectedCategories)
        }
    }

    override fun onQualificationsSelected(qualifications: List<OutdoorQualification>) {
        // The qualifications list is replaced as a whole.
        viewModel.updateUser { builder, currentData ->
            builder.outdoorQualifications(qualifications)
        }
    }

    /**
     * The website goes into the contact homepage. Every other network writes its own field in a
     * copy of the web profile, leaving the others as they were. The text is stored as given,
     * including empty text.
     */
    override fun onLinkChanged(key: SocialNetwork, text: String) {
        when (key) {
            SocialNetwork.WEBSITE -> {
                viewModel.updateUser { builder, currentData ->
                    builder.contact(currentData.contact.contactBuilder().homepage(text).build())
                }
            }
            SocialNetwork.FACEBOOK -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().facebook(text).build())
                }
            }
            SocialNetwork.TWITTER -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().twitter(text).build())
                }
            }
            SocialNetwork.INSTAGRAM -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().instagram(text).build())
                }
            }
            SocialNetwork.YOUTUBE -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().youtube(text).build())
                }
            }
            SocialNetwork.XING -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().xing(text).build())
                }
            }
            SocialNetwork.LINKED_IN -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().linkedIn(text).build())
                }
            }
            SocialNetwork.PINTEREST -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().pinterest(text).build())
                }
            }
            SocialNetwork.TIKTOK -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().tiktok(text).build())
                }
            }
            SocialNetwork.THREADS -> {
                viewModel.updateUser { builder, currentData ->
                    builder.webProfile(currentData.webProfile.webProfileBuilder().threads(text).build())
                }
            }
        }
    }

    /**
     * With no loaded user, taps are ignored. Any view whose tag is not 871 counts as the profile
     * image.
     */
    override fun onClick(v: View) {
        val currentUser = viewModel.user.value ?: return

        // The header tags the background image view with 871
        val relation: ImageSnippet.Relation = if (v.tag == 871) ImageSnippet.Relation.IS_BACKGROUND else ImageSnippet.Relation.IS_PROFILE

        // An existing image opens a four-item action dialog whose order matches the indices in
        // onButtonClick. With no image of that kind, the picker opens directly.
        if (relation == ImageSnippet.Relation.IS_BACKGROUND && currentUser.findBackgroundImage() != null
            || relation == ImageSnippet.Relation.IS_PROFILE && currentUser.findProfileImage() != null) {
            val tag = if (relation == ImageSnippet.Relation.IS_PROFILE) DIALOG_CHANGE_PROFILE_IMAGE else DIALOG_CHANGE_BACKGROUND_IMAGE
            val items = listOf(
                getString(R.string.view),
                getString(if (relation == ImageSnippet.Relation.IS_PROFILE) R.string.profile_changeProfileImage else R.string.profile_changeBgImage),
                getString(R.string.edit_image),
                getString(R.string.remove_image))
            showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.image))
                .negativeButton(getString(R.string.cancel))
                .items(items)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build(), tag)
        } else {
            showImagePicker(relation)
        }
    }

    /**
     * Only the local profile can be bound; any other id throws. Sections are rendered first, then
     * the fields are filled through setEditTextSafely so that filling them is not reported back as
     * an edit.
     */
    fun bindUser(user: User) {
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            throw RuntimeException("Cannot edit foreign user profile")
        }

        // Render section views
        val requests = OAGlide.with(this)
        sectionViews?.forEach { it.render(oa, requests, formatter, user) }

        // Fill text inputs
        firstNameEdit.setEditTextSafely(user.firstName)
        lastNameEdit.setEditTextSafely(user.lastName)
        phoneEdit.setEditTextSafely(user.contact?.phone)
        streetEdit.setEditTextSafely(user.contact?.address?.streetAddress)
        zipEdit.setEditTextSafely(user.contact?.address?.zipcode)
        cityEdit.setEditTextSafely(user.contact?.address?.town)

        // Set text without filtering
        countryView?.setText(user.contact?.address?.country, false)
        // Fill the country suggestions sorted by title
        oa.platformData()
            .loadCountryCodes()
            .async { countries ->
                if (countries == null) {
                    return@async
                }
                val titles = ArrayList<String>()
                val ids = ArrayList<String>()
                // Titles are sorted case-insensitively, and titles and ids are filled in the same
                // order, so one position indexes both. Example: "germany"/de and "Austria"/at
                // become titles [Austria, germany] and ids [at, de]. Clicking position 1 writes
                // "germany" and de.
                countries.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
                for (country in countries) {
                    titles.add(country.title)
                    ids.add(country.id)
                }
                countryView?.let { view ->
                    (view as MaterialAutoCompleteTextView).setSimpleItems(titles.toTypedArray())
                    view.setOnItemClickListener { _, _, position, _ ->
                        val id = ids[position]
                        val title = titles[position]
                        viewModel.updateUser { builder, currentData ->
                            builder.contact(currentData.contact.contactBuilder()
                                .address(currentData.contact?.address.addressBuilder()
                                    .country(title).build()).build())
                            builder.clientEdit(UserClientEdit.builder().countryId(id).build())
                        }
                    }
                }
            }

        genderButton?.setSubText(genderLabel(user.gender))

        // Add listener to gender button
        genderButton?.setOnClickListener { _ ->
            val items = ArrayList<String>()
            var checkedItem = 0
            for (i in 0 until Gender.values().size) {
                val gender = Gender.values()[i]
                items.add(genderLabel(gender))
                if (user.gender == gender) {
                    checkedItem = i
                }
            }
            showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.gender))
                .negativeButton(getString(R.string.cancel))
                .singleChoiceItems(items, checkedItem)
                .closeOnSelection(true)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build(), DIALOG_CHANGE_GENDER)
        }

        // Without a birthday the sub text is set to null.
        birthdayButton?.setSubText(user.birthday?.let { dateFormatter.parseDate(it).formatWithFlags(131092) })

        birthdayButton?.setOnClickListener { _ ->
            // Show date picker
            val now = Calendar.getInstance()
            // The picker opens on the stored birthday, or on today when there is none. The chosen
            // date comes back through onDateChanged.
            val date: Long = if (user.birthday != null) {
                dateFormatter.parseDate(user.birthday).millis
            } else {
                now.timeInMillis
            }
            showDialog(DatePickerFragment.newInstance(date, now.timeInMillis), DatePickerFragment::class.java.name)
        }

        homebaseButton?.setSubText(user.primaryRegion?.title)

        aboutMeEdit.setEditTextSafely(user.texts?.aboutMe)

        qualificationsButton?.setSubText(UriBuilder.joinTokens(", ", user.outdoorQualifications) { qualification -> qualification.title })

        // Only the networks returned by buildSocialLinks for this user are listed, each by its
        // title resource.
        webSocialButton?.setSubText(UriBuilder.joinTokens(", ", SocialLinksFragment.buildSocialLinks(user).keys) { key -> getString(key.titleResId) })

        favoriteActivitiesButton?.setSubText(UriBuilder.joinTokens(", ", user.favoredSports) { category -> category.title })

        // Load favored regions
        oa.contents()
            .loadRegionSnippets(CollectionUtils.asIdList(user.regions))
            .async { snippets ->
                favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", snippets) { snippet -> snippet.title })
            }
    }

    /**
     * The listeners stay attached; each one only has flush called on it.
     */
    private fun clearTextWatchers() {
        textWatchers?.values?.forEach { it.flush() }
    }

    /**
     * The field's listener is removed while the text is set and added back afterwards, so binding
     * from the view model does not trigger onTextEdited and write the same value back. A null
     * field is skipped.
     */
    fun EditText?.setEditTextSafely(input: String?) {
        if (this != null) {
            removeTextChangedListener(textWatchers?.get(this))
            TextViewHelper.setTextIfUnfocused(this, input)
            addTextChangedListener(textWatchers?.get(this))
        }
    }

    companion object {
        private const val DIALOG_CHANGE_PROFILE_IMAGE = "dialog_change_profile_image"
        private const val DIALOG_CHANGE_BACKGROUND_IMAGE = "dialog_change_background_image"
        private const val DISCARD_DATA_DIALOG = "discard_dialog"
        private const val DIALOG_CHANGE_GENDER = "dialog_change_gender"
        private const val DIALOG_CHANGE_COUNTRY = "dialog_change_country"

        private const val MODULE_TITLE = "module_title"
        /**
         * onCreate checks only that this key is present.
         */
        private const val ARGS_KEY_USER_ID = "user_id"
        private const val IMAGE_PICKER_PROFILE_TAG = "image_picker_profile_image"
        private const val IMAGE_PICKER_BG_TAG = "image_picker_background_image"

        // Open user edit fragment with user profile to edit
        @JvmStatic
        fun newInstance(title: String?, user: User): UserProfileEditFragment {
            // Uses only the user's id; the rest of the profile is loaded by the view model.
            return createForUserId(title, user.id)
        }

        @JvmStatic
        fun createForUserId(title: String?, userId: String?): UserProfileEditFragment {
            val params = Bundle()
            params.putString(MODULE_TITLE, title)
            params.putString(ARGS_KEY_USER_ID, userId)
            val fragment = UserProfileEditFragment()
            fragment.arguments = params
            return fragment
        }
    }

}
