/*
 * Provides the create and edit screen for a social group. onCreateView binds the views and
 * attaches listeners that push every user edit into the view model through update. bindData writes
 * the current group back into the views. Visibility is split across two radio buttons and a
 * switch: public gives PUBLIC, private with the switch on gives PRIVATE, and private with the
 * switch off gives HIDDEN. Pickers for regions, categories, users and images report back through
 * the listener callbacks further down, each of which replaces the matching builder field. The
 * owner user is observed from onActivityCreated, and image import is refused until that user has
 * arrived.
 */
package app.fragments

import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import dialog.AlertDialogFragment
import app.edit.ImagePickerDialog
import app.gallery.ImageViewerFragment
import app.live.CategoryFilterType
import app.ui.RegionPickerFragment
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import pelvanix.ui.ConfirmationDialog
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.SocialGroupEditViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import app.extensions.canExecuteTransaction
import app.extensions.textsBuilder
import app.extensions.toApiLocation

class SocialGroupEditFragment : OoiEditFragment<SocialGroup, SocialGroup.Builder>(),
    RegionPickerFragment.RegionListener,
    CategoryPickerFragment.SelectionCallback, Observer<User?>, ImagePickerDialog.Listener {

    /**
     * View references assigned in onCreateView. Most uses go through safe calls, so a view the
     * layout lacks is skipped rather than dereferenced.
     */
    private var groupImageView: ImageView? = null
    private var editImageButton: FloatingActionButton? = null
    private var titleInput: EditText? = null
    private var descriptionInput: EditText? = null
    private var visibilityContainer: LinearLayout? = null
    private var visibilitySwitch: MaterialSwitch? = null
    private var publicRadio: RadioButton? = null
    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var groupMembersButton: SelectionButton? = null
    private var privateRadio: RadioButton? = null
    private var inputContentContainer: LinearLayout? = null
    private var loadingStateView2: LoadingStateView? = null

    /**
     * Set by onChanged when a non-null owner arrives. onImageSelected needs it for the image
     * author metadata and refuses the image while it is still null.
     */
    private var userProfile: User? = null

    /**
     * Used with setRadioListeners to bracket programmatic radio changes, so that setting isChecked
     * in code never reaches onVisibilityChanged.
     */
    fun clearRadioListeners() {
        publicRadio?.setOnClickListener(null)
        privateRadio?.setOnClickListener(null)
    }

    fun setRadioListeners() {
        publicRadio?.setOnClickListener(clickListener)
        privateRadio?.setOnClickListener(clickListener)
    }

    /**
     * Opens the region picker preselected with the ids of the group's current regions. The
     * picker's answer comes back through onRegionsLoaded, which replaces the region list.
     */
    private fun showPlacesPicker(view: View) {
        val fragment = RegionPickerFragment.newInstance(
            CollectionUtils.asIdList(CollectionUtils.safe(viewModel.getData().value?.regions))
        )

        // When a transaction cannot run right now, the picker is simply not shown; nothing is
        // queued for later.
        if (canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    override val hasMapBox: Boolean get() {
        return false
    }

    fun isMapEnabled(): Boolean {
        return false
    }

    /**
     * Builds the dialog from the ids of the current participants, using an empty list when no
     * group data is loaded yet.
     */
    private fun showInvitedUsers(view: View) {
        val builder = ConfirmationDialog.FACTORY
        val value = viewModel.getData().value
        val participantIds = value?.participants?.map { it.id } ?: emptyList()
        val dialog = builder.build(participantIds, R.string.socialgroups_already_invited_user)

        if (canExecuteTransaction()) {
            delegate.openFragmentWithTransitions(dialog, null)
        }
    }

    /**
     * Only the two known radio ids change state. Any other id leaves both radios as they are,
     * although the listeners are still detached and reattached.
     */
    fun setVisibilityChecked(id: Int) {
        // Detach the click listeners so toggling the radios here does not trigger onVisibilityChanged
        clearRadioListeners()
        when (id) {
            R.id.public_radio_button -> {
                publicRadio?.isChecked = true
                privateRadio?.isChecked = false
            }
            R.id.private_radio_button -> {
                publicRadio?.isChecked = false
                privateRadio?.isChecked = true
            }
        }
        setRadioListeners()
    }

    /**
     * Initialised when the fragment is constructed, so it is already set by the time onCreateView
     * calls setRadioListeners even though it is declared below it.
     */
    private val clickListener = View.OnClickListener { v ->
        val listenerId = v.id
        onVisibilityChanged(listenerId)
    }

    /**
     * Returns the id of the checked radio. Public is tested first, so it wins if both radios are
     * checked. Returns null when neither is checked or the views are not bound.
     */
    fun getCheckedVisibilityId(): Int? {
        val publicCheck = publicRadio
        if (publicCheck?.isChecked == true) {
            return publicCheck.id
        }
        val privateCheck = privateRadio
        if (privateCheck?.isChecked == true) {
            return privateCheck.id
        }
        return null
    }

    private fun onImageClicked(view: View) {
        showImageOptions()
    }

    override fun createViewModel(): AsyncDataViewModel<SocialGroup, SocialGroup.Builder> {
        return ViewModelProvider(this).get(SocialGroupEditViewModel::class.java)
    }

    override val customLayoutId: Int get() = R.layout.layout_edit_social_group

    override fun onEditGeometry() {}

    /**
     * Currently an empty body.
     */
    fun applyDefaults() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates the root, which is assumed to include customLayoutId. Without a
        // root the method returns null before any view lookups run.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(rootView)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // Replaces whatever icon setupToolbar set with a close icon.
        toolbar.navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)

        groupImageView = layoutHolder.findView(R.id.social_group_image)
        editImageButton = layoutHolder.findView(R.id.edit_social_group_image_button)
        markInsetsDirty(layoutHolder.view)
        titleInput = layoutHolder.findView(R.id.social_group_title_edit_text)
        descriptionInput = layoutHolder.findView(R.id.social_group_description_edit_text)
        privateRadio = layoutHolder.findView(R.id.private_radio_button)
        publicRadio = layoutHolder.findView(R.id.public_radio_button)
        visibilityContainer = layoutHolder.findView(R.id.visibility_container)
        visibilitySwitch = layoutHolder.findView(R.id.visibility_switch)
        loadingStateView2 = layoutHolder.findView(R.id.loading_state)
        inputContentContainer = layoutHolder.findView(R.id.input_content_container)

        // Every text change rebuilds the title on the view model's builder. bindData writes text
        // back only through setTextIfUnfocused.
        registerTextWatcher(titleInput, object : EditableListener() {
            override fun afterTextChanged(editable: Editable) {
                viewModel.update {
                    title(editable.toString())
                }
            }
        })

        // Starts from the group's current texts and replaces only the long text with the input, so
        // the other text fields are carried over.
        registerTextWatcher(descriptionInput, object : EditableListener() {
            override fun afterTextChanged(editable: Editable) {
                viewModel.update { currentData ->
                    texts(currentData.texts.textsBuilder().longText(editable.toString()).build())
                }
            }
        })

        // Switch on yields PUBLIC when the public radio is checked and PRIVATE otherwise; switch
        // off always yields HIDDEN. Example: private radio checked and switch turned off gives
        // HIDDEN, and turning it back on gives PRIVATE. The isChecked writes in bindData also fire
        // this listener when they change the switch, but they write the state bindData just read.
        visibilitySwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val checkedVisibilityId = getCheckedVisibilityId()
                if (checkedVisibilityId == R.id.public_radio_button) {
                    viewModel.update {
                        groupState(GroupState.PUBLIC)
                    }
                } else {
                    viewModel.update {
                        groupState(GroupState.PRIVATE)
                    }
                }
            } else {
                viewModel.update {
                    groupState(GroupState.HIDDEN)
                }
            }
        }

        val activitiesButton = layoutHolder.findView<SelectionButton>(R.id.favorite_activities)
        favoriteActivitiesButton = activitiesButton
        activitiesButton?.setOnClickListener { view ->
            onFavoriteActivitiesClick(view)
        }

        val placesButton = layoutHolder.findView<SelectionButton>(R.id.favorite_places)
        favoritePlacesButton = placesButton
        placesButton?.setOnClickListener { view ->
            showPlacesPicker(view)
        }

        val membersButton = layoutHolder.findView<SelectionButton>(R.id.group_members)
        groupMembersButton = membersButton
        membersButton?.setOnClickListener { view ->
            showInvitedUsers(view)
        }

        // Attached last, after all views are bound, so clicks reach onVisibilityChanged.
        setRadioListeners()
        return layoutHolder.view
    }

    /**
     * Shows BUSY until onChanged sets IDLE or ERRONEOUS. If the view model is not a
     * SocialGroupEditViewModel, the method returns and the view stays BUSY.
     */
    fun observeUser() {
        loadingStateView2?.setState(LoadingStateView.State.BUSY)
        val socialGroupEditViewModel = viewModel as? SocialGroupEditViewModel ?: return
        socialGroupEditViewModel.getOwner().observe(this.getLifecycleOwner(), this)
    }

    /**
     * A non-null user ends loading and reveals the input container. A null user shows an error
     * with a reload action that calls onReloadClicked.
     */
    override fun onChanged(userProfile: User?) {
        if (userProfile != null) {
            loadingStateView2?.setState(LoadingStateView.State.IDLE)
            inputContentContainer?.setVisibility(View.VISIBLE)
            this.userProfile = userProfile
        } else {
            loadingStateView2?.setState(LoadingStateView.State.ERRONEOUS)
            loadingStateView2?.setMessage(getString(R.string.action_try_reload))
            loadingStateView2?.setOnReloadClickListener { view ->
                onReloadClicked(view)
            }
        }
    }

    /**
     * Skips binding when there is no data or the fragment has no context.
     */
    override fun bindData(data: SocialGroup?) {
        if (data == null) return
        val context = context ?: return
        data.title?.let {
            TextViewHelper.setTextIfUnfocused(titleInput, it)
        }
        data.texts?.long?.let { TextViewHelper.setTextIfUnfocused(descriptionInput, it) }
        setLoadingState(LoadingStateView.State.IDLE)
        editImageButton?.setImageResource(R.drawable.ic_camera)
        editImageButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        editImageButton?.setOnClickListener { onImageClicked(it) }
        // The image is loaded only when a primary image with an id exists; otherwise the image
        // view keeps its current content.
        val primaryImage = data.primaryImage
        if (primaryImage != null) {
            val id = primaryImage.id
            if (id != null) {
                groupImageView?.let {
                    OAGlide.with(this).load(OAImage.builder(id).build())
                        .placeholder(R.drawable.user_profile_background_default)
                        .into(it)
                    ViewLayoutUtils.matchImageHeight(it)
                }
            }
        }
        // The switch container is only meaningful for private groups, so it is hidden for PUBLIC.
        // PRIVATE and HIDDEN both check the private radio and differ only in the switch. A null
        // state changes nothing.
        when (data.groupState) {
            GroupState.PUBLIC -> {
                this.setVisibilityChecked(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            GroupState.PRIVATE -> {
                this.setVisibilityChecked(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = true
            }
            GroupState.HIDDEN -> {
                this.setVisibilityChecked(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = false
            }
            null -> {}
        }
        // Sub texts list the titles of the selected activities, and of the regions below, joined
        // with ", ".
        favoriteActivitiesButton?.setSubText(UriBuilder.joinTokens(", ", data.activities) { obj: Category -> obj.title })
        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", data.regions) { obj: RelatedRegion -> obj.title })
        // Chooses the plural form by count and substitutes the count for "{0}". Example: 3
        // participants selects socialGroup_membersN, and "{0}" becomes "3".
        groupMembersButton?.setSubText(
            if (data.participants.size == 0) context.getString(R.string.socialGroup_members0).replace(
                "{0}",
                data.participants.size.toString()
            )
            else if (data.participants.size == 1) context.getString(R.string.socialGroup_members1).replace(
                "{0}",
                data.participants.size.toString()
            )
            else context.getString(R.string.socialGroup_membersN).replace(
                "{0}",
                data.participants.size.toString()
            )
        )
    }

    private fun onReloadClicked(view: View) {
        viewModel.reload()
    }

    /**
     * Re-applies the navigation icon after the base class refreshes the toolbar.
     */
    override fun refreshToolbarState() {
        super.refreshToolbarState()
        updateNavigationIcon()
    }

    /**
     * A null result is ignored.
     */
    override fun onRegionsLoaded(fragment: RegionPickerFragment?, regions: List<OoiDetailed>?) {
        if (regions == null) {
            return
        }
        val idSet = CollectionUtils.asIdSet(regions)
        val ids = CollectionUtils.asIdSet(viewModel.getData().value?.regions)
        // The region list is updated only when the picked id set differs from the current one, so
        // the same regions in another order cause no update. Example: the group holds {A} and the
        // picker returns [A, B], so the list is replaced with [A, B]. Entries that are not a
        // Region are dropped from the new list.
        if (idSet != ids) {
            val list = mutableListOf<RelatedRegion>()
            for (ooiDetailed in regions) {
                val region = ooiDetailed as? Region
                if (region != null) {
                    val relatedRegion: RelatedRegion = RelatedRegion.builder()
                        .title(region.getTitle())
                        .id(region.getId())
                        .build()
                    list.add(relatedRegion)
                }
            }
            viewModel.update {
                this.regions(list)
            }
        }
    }

    /**
     * Registers for the user picker result on the parent fragment manager, scoped to
     * lifecycleOwner, then starts observing the owner user.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            lifecycleOwner
        ) { s, bundle ->
            onUserPickerResult(
                s,
                bundle
            )
        }
        observeUser()
    }

    /**
     * An empty or missing selection changes nothing.
     */
    private fun onUserPickerResult(s: String, result: Bundle) {
        val participantIds = result.getStringArray("selected_user_ids") ?: arrayOf<String>()
        if (participantIds.isEmpty()) return
        // Replaces the participant list with the picked ids rather than merging them with the
        // existing ones.
        viewModel.update {
            participants(participantIds.map { SocialGroupParticipant.builder().id(it).build() })
        }
        val owner = viewModel.getData().value
        // Invitations are sent at once only when the group is not unsynced content. Otherwise only
        // the local participant list is changed. The async call passes a null callback, so its
        // outcome is not handled here.
        if (owner != null && !RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(owner)) {
            RepositoryManager.instance(requireContext()).socialGroups
                .invite(
                    owner.id, participantIds.toList()
                )
                .async(null)
        }
    }

    private fun onFavoriteActivitiesClick(view: View) {
        // The picker shows the favored sports tree, preselected with the ids of the group's
        // current activities.
        val fragment = CategoryPickerFragment.createBuilder()
            .setTreeSource(CategoryFilterType.CategoryTypesCompanion.FAVORED_SPORTS)
            .setModuleTitle(getString(R.string.socialGroup_activities))
            .setPreselectedItems(CollectionUtils.asIdSet(CollectionUtils.safe(viewModel.getData().value?.activities))).build()

        if (canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Replaces the activities with the picker's current selection on every change.
     */
    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        viewModel.update {
            activities(ArrayList<Category>(selectedCategories))
        }
    }

    /**
     * Reached only through radio clicks. Public sets PUBLIC and hides the switch container.
     * Private sets PRIVATE and shows it, without reading or changing the switch.
     * setVisibilityChecked then keeps the two radios exclusive. Any other id is ignored.
     */
    fun onVisibilityChanged(checkedId: Int?) {
        if (checkedId == R.id.public_radio_button) {
            viewModel.update {
                groupState(GroupState.PUBLIC)
            }
            setVisibilityChecked(R.id.public_radio_button)
            visibilityContainer?.visibility = View.GONE
        } else if (checkedId == R.id.private_radio_button) {
            viewModel.update {
                groupState(GroupState.PRIVATE)
            }
            setVisibilityChecked(R.id.private_radio_button)
            visibilityContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * With a primary image, offers four actions. Their order must match the indexes 0 to 3 handled
     * in onButtonClick. Without a primary image, the picker opens directly.
     */
    fun showImageOptions() {
        val value = viewModel.getData().value
        if (value?.primaryImage != null) {
            val asList = listOf(
                getString(R.string.view),
                getString(R.string.profile_changeProfileImage),
                getString(R.string.edit_image),
                getString(R.string.remove_image)
            )
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.edit_image))
                    .negativeButton(getString(R.string.cancel)).items(asList).cancelable(true)
                    .canceledOnTouchOutside(true).build(), "change_picture_dialog"
            )
        } else {
            showImagePicker()
        }
    }

    fun showImagePicker() {
        showDialog(ImagePickerDialog.newInstance(), "image_picker")
    }

    /**
     * Only list item indexes from the change_picture_dialog are handled here. Other dialogs and
     * negative indexes go to the base class.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if ("change_picture_dialog" == fragment.getTag() && which > -1) {
            try {
                when (which) {
                    // Index 0 shows the primary image in the viewer, as the only entry and at
                    // position 0.
                    0 -> {
                        delegate.openFragmentWithTransitions(
                            ImageViewerFragment.newInstance(
                                CollectionUtils.wrap(
                                    Image.builder()
                                        .id(
                                            viewModel.getData().value?.primaryImage?.id
                                        )
                                        .build()
                                ), 0, true, true
                            ), null
                        )
                    }
                    1 -> {
                        showImagePicker()
                    }
                    // Index 2 opens the image editor for the primary image in the sub module
                    // container, only when a transaction can run.
                    2 -> {
                        val value = viewModel.getData().value
                        if (value != null) {
                            val instance = ImageEditFragment.createWithOptions(
                                Image.builder()
                                    .id(value.primaryImage.id)
                                    .build(), false, true
                            )

                            if (canExecuteTransaction()) {
                                childFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container_sub_module, instance)
                                    .addToBackStack(null)
                                    .commit()
                            }
                        }
                    }
                    // Index 3 asks the view model to remove the primary image, looked up by id.
                    3 -> {
                        viewModel.removeImage(
                            Image.builder()
                                .id(
                                    viewModel.getData().value?.primaryImage?.id
                                )
                                .build()
                        )
                    }
                    else -> {}
                }
            } catch (ex: IllegalArgumentException) {
                // An IllegalArgumentException from any branch is only logged. The dialog is still
                // dismissed below.
                ex.printStackTrace()
            }
            fragment.dismiss()
        } else {
            super.onButtonClick(fragment, which)
        }
    }

    /**
     * Returns false, leaving the selection unhandled, until the owner user has arrived.
     */
    override fun onImageSelected(fragment: ImagePickerDialog, uri: Uri, location: Location?): Boolean {
        val profile = userProfile ?: return false
        val value = viewModel.getData().value
        if (value != null) {
            // Removes every current image before the new one is imported, so the group ends up
            // with a single image.
            val currentImages = value.getImages()
            if (currentImages != null) {
                for (image in currentImages) {
                    viewModel.removeImage(image)
                }
            }
        }
        val dataAfterRemoval = viewModel.getData().value
        if (dataAfterRemoval != null) {
            // If a primary image is still reported after the removals and it is found among the
            // remaining images by id, that entry is removed too.
            val primaryImage = dataAfterRemoval.getPrimaryImage()
            if (primaryImage != null) {
                val latestData = viewModel.getData().value
                if (latestData != null) {
                    val images = latestData.getImages()
                    if (images != null) {
                        val objectByIdIfContained = RepositoryManager.instance(requireContext())
                            .utils()
                            .getObjectByIdIfContained(primaryImage, images)
                        if (objectByIdIfContained != null) {
                            viewModel.removeImage(objectByIdIfContained)
                        }
                    }
                }
            }
        }
        // Import runs through the view model. The callback attaches the result as the primary
        // image, with location and author metadata.
        viewModel.importImage(uri.toString()) { image -> attachImageWithLocation(location, profile, image) }
        return true
    }

    /**
     * An empty selection is ignored. Otherwise the same removals as in onImageSelected run first.
     */
    override fun onImagesSelected(fragment: ImagePickerDialog, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }
        val value = viewModel.getData().value
        if (value != null) {
            val currentImages = value.getImages()
            if (currentImages != null) {
                for (image in currentImages) {
                    viewModel.removeImage(image)
                }
            }
        }
        val dataAfterRemoval = viewModel.getData().value
        if (dataAfterRemoval != null) {
            val primaryImage = dataAfterRemoval.getPrimaryImage()
            if (primaryImage != null) {
                val latestData = viewModel.getData().value
                if (latestData != null) {
                    val images = latestData.getImages()
                    if (images != null) {
                        val objectByIdIfContained = RepositoryManager.instance(requireContext())
                            .utils()
                            .getObjectByIdIfContained(primaryImage, images)
                        if (objectByIdIfContained != null) {
                            viewModel.removeImage(objectByIdIfContained)
                        }
                    }
                }
            }
        }
        // Only the first selected image is added, marked as primary; any further selected images
        // are dropped.
        viewModel.addImage(
            images[0]
                .newBuilder()
                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .build()
        )
    }

    /**
     * A null image adds nothing.
     */
    private fun attachImageWithLocation(location: Location?, userProfile: User, image: Image?) {
        if (image == null) {
            return
        }
        // The point is set from the picked location when one is given. Author and source are
        // copied from the owner's meta, and the image is marked as primary.
        viewModel.addImage(
            image
                .newBuilder()
                .point(
                    if (location != null) location.toApiLocation() else null
                )
                .meta(
                    Meta.builder()
                        .author(userProfile.meta?.author)
                        .source(userProfile.meta?.source)
                        .build()
                )
                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .build()
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String? = null): SocialGroupEditFragment {
            val bundle = Bundle()
            // With an id the screen is titled as editing an existing group and carries the id.
            // Without one it is titled as creating a group, and no id is stored.
            bundle.putInt("module_title_id", if (ooiId != null) R.string.socialgroup else R.string.socialGroup_create)
            if (ooiId != null) {
                bundle.putString("ooi_id", ooiId)
            }

            val fragment = SocialGroupEditFragment()
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
