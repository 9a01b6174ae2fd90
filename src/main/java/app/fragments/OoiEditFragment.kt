/*
 * Provides the shared editor screen for a detailed object of type T, which is edited through its
 * builder V. Subclasses supply the content layout, the view model and the data binding. The base
 * class wires up the toolbar, the static map, the title field, the image list, the delete, save
 * and preview buttons, and the dialogs. Loaded data flows from viewModel.detailedData into
 * onDetailLoaded, which detaches every registered listener, refreshes the views and calls
 * bindData, then reattaches the listeners. User edits flow back through the registered text
 * watchers and compound-button listeners into viewModel.updateDetailed. Button handlers commit the
 * text watchers before calling viewModel.navigate, and the resulting navigationEvents return
 * through handleNavigationEvent.
 */
package app.fragments

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import app.binding.LayoutHolder
import app.edit.ImageEditFragment
import app.gallery.ImageViewerFragment
import app.map.GeoJsonOverlays
import app.menu.Navigator
import app.ui.fragments.EditableListener
import app.ui.fragments.Logger2
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.UserViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.State
import com.zendelix.showcase.map.MapBoxFragment
import dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.toApiLocation
import app.extensions.metaBuilder

/**
 * Base class for OOI edit fragments.
 */
abstract class OoiEditFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : MapContainerFragment(), BaseFragment.FragmentCallback, ImageEditFragment.Listener, AlertDialogFragment.ButtonListener, ImageEditListener {

    /**
     * Tags under which child fragments and dialogs are added; onButtonClick picks its branch by
     * comparing the dialog's tag against these constants, so each value must stay distinct.
     */
    companion object {

        /**
         * Lets onCreateView find an image editor that already exists after recreation, so it
         * reuses that one instead of adding a second child.
         */
        private const val FRAGMENT_EDIT_IMAGES = "edit_images_fragment"

        private const val TAG_DELETE = "delete_dialog"

        /**
         * Tag of the discard-changes dialog: its yes button saves and closes, its no button closes
         * without saving, and its cancel button only dismisses it.
         */
        private const val TAG_SAVE = "discard_dialog"

        /**
         * Tag of the non-cancelable progress dialog that onBusyChanged shows and dismisses.
         */
        private const val TAG_PLEASE_WAIT = "please_wait_dialog"

        /**
         * Tag of the dialog that asks to publish an unpublished image before making it primary;
         * the image id travels in the dialog's tags.
         */
        private const val TAG_PUBLISH_THUMBNAIL = "publish_image_thumbnail_dialog"

        /**
         * Tag of the information dialog that has only a neutral button, so onButtonClick merely
         * dismisses it.
         */
        private const val TAG_PUBLISH_NO = "publish_not_possible"

    }

    /**
     * Stays null until onCreateView runs; every use is null-safe, so a setLoadingState call made
     * before the view exists changes nothing on screen.
     */
    private var loadingStateView: LoadingStateView? = null


    /**
     * Starts INVISIBLE in onCreateView and becomes visible only when setLoadingState is called
     * with an idle state.
     */
    var contentContainer: ViewGroup? = null
        private set

    /**
     * Holds the bottom button row, which is hidden together with the content while busy or
     * erroneous; setBottomButtonsBehaviorEnabled swaps its CoordinatorLayout behavior.
     */
    private var buttonLayoutBottom: ViewGroup? = null

    /**
     * Set only when the static map is shown; applyPermissions disables it when the UPDATE
     * permission is missing.
     */
    private var staticMapEditButton: Button? = null

    /**
     * Title input, limited to 250 characters; its registered watcher writes the text into the
     * builder's title.
     */
    private var titleEdit: EditText? = null

    /**
     * Looked up with the same view id as titleEdit; setupTitleField shows it, or hides it and
     * zeroes its top margin.
     */
    private var titleContainer: View? = null

    private var deleteButton: Button? = null

    /**
     * Save-and-close button; it is enabled only while hasChanges is true, or when UPDATE is
     * granted on content the user does not own.
     */
    var leftButton: Button? = null
        private set

    /**
     * Button that opens the preview of the current, unsaved data.
     */
    var rightButton: Button? = null
        private set

    /**
     * Only looked up here; no listener is set on it in this class.
     */
    var resumeButton: Button? = null
        private set

    /**
     * Child image editor that receives the images on every load and supplies the shared elements
     * for the image viewer transition.
     */
    private var imagesFragment: ImageEditFragment? = null

    /**
     * Created in onCreate by createViewModel; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: AsyncDataViewModel<T, V>

    /**
     * One watcher per field, since registering the same field again replaces the earlier entry.
     * Watchers are added to their fields only in onDetailLoaded and the map is cleared in
     * onDestroyView.
     */
    lateinit var textWatchers: MutableMap<EditText, EditableListener>

    /**
     * Same scheme as textWatchers, but for checkable buttons; detaching sets each button's
     * listener back to null.
     */
    lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    /**
     * Unit-aware formatter, built in onCreate for subclasses to use.
     */
    protected lateinit var formatter: FormatterFactory

    /**
     * Set only when hasMapBox is true and a transaction could run during onCreateView; otherwise
     * it stays null and map updates are skipped.
     */
    var mapFragment: MapBoxFragment? = null
        private set

    /**
     * Returns the layout id that will be inflated for the content of a subclass' editor.
     */
    @get:LayoutRes
    protected abstract val customLayoutId: Int

    /**
     * The label of the static map's edit button. Override to change it.
     */
    open val editButtonLabel: Int
        get() = R.string.edit_btn

    /**
     * Create an instance of the detailed version of the OOI that should be edited.
     */
    protected abstract fun createViewModel(): AsyncDataViewModel<T, V>

    /**
     * Will be called while the view is created.
     * Use this to set up additional views.
     */
    protected open fun setupCustomViews() {
    }

    /**
     * Will be called whenever the detailed data was loaded or changed.
     * Use this to update the views according to the loaded data.
     */
    protected abstract fun bindData(data: T?)

    /**
     * Will be called when the user presses the "Preview" button.
     */
    protected open fun openPreview() {
        // Does nothing until data has loaded.
        val data = viewModel.detailedData.value ?: return

        hideKeyboard()
        // Opens the details screen in PREVIEW mode with the in-memory edited object, not a saved
        // copy.
        delegate.openFragmentWithTransitions(OoiDetailsFragment.newInstanceWithMode(data, OoiDetailsFragment.DisplayMode.PREVIEW), null)
    }

    /**
     * Will be called when the user wants to edit the position or geometry of the OOI.
     */
    protected abstract fun onEditGeometry()

    /**
     * Will be called when the OOI was just saved and the activity will close after this function returns.
     * Use this to introduce additional cleanup.
     */
    protected open fun onSavedAndClosed() {
        // A value of -1 suppresses the toast.
        if (savedToastMessage != -1) {
            Toast.makeText(context, savedToastMessage, Toast.LENGTH_SHORT).show()
        }
        // Closing is done by handleNavigationBack.
        handleNavigationBack()
    }

    /**
     * Called when the current OOI was just deleted by the user.
     * Use this to introduce additional cleanup.
     */
    protected open fun onDeleted() {
        handleNavigationBack()
    }

    /**
     * Should return whether the delete button will appear in this view. If it appears and the user presses it (when editing an already created Ooi)
     * the activity will delete the current Ooi and closes the view. If the button appears for a new Ooi the changes will be reset.
     */
    protected open val isDeleteButtonVisible: Boolean = true

    /**
     * The message that describes the delete action in detail.
     */
    protected open val deleteDialogMessage: Int = R.string.alert_delete_text

    /**
     * The message that describes the reset action in detail.
     */
    protected open val resetDialogMessage: Int = R.string.alert_reset_generic

    /**
     * The title of the delete dialog
     */
    protected open val deleteTitle: Int = R.string.delete

    /**
     * A message that appears when the user successfully saved the edit.
     * Use -1 to disable the message.
     */
    protected open val savedToastMessage: Int = R.string.alert_save_text

    /**
     * Should return whether the title field is editable. Override this to hide it.
     */
    protected open val isTitleEditable: Boolean = true

    /**
     * Should return whether the map view fragment will appear in this view.
     */
    protected open val hasMapBox: Boolean = true

    /**
     * The general representation of the editor view.
     */
    fun setLoadingState(state: State) {
        // Every state other than the two idle ones hides the content and the buttons, so only the
        // loading view remains visible.
        loadingStateView?.state = state

        when (state) {
            State.IDLE,
            State.IDLE_MESSAGE -> {
                contentContainer?.visibility = View.VISIBLE
                buttonLayoutBottom?.visibility = View.VISIBLE
            }
            State.BUSY,
            State.BUSY_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
            }
            State.ERRONEOUS,
            State.ERRONEOUS_MESSAGE,
            State.ERRONEOUS_ICON -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
                // Erroneous states also show a retry message and route the reload button to
                // onReloadClicked, which asks the view model to reload.
                loadingStateView?.setMessage(context?.getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener(::onReloadClicked)
            }
        }
    }

    /**
     * Whether the user has changed content managed by the dialog.
     */
    protected open val hasChanges: Boolean
        get() = viewModel.hasChanges()

    /**
     * Compares the dialog's tag with each constant in turn; since the tags differ, at most one
     * branch runs per click.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == TAG_PUBLISH_NO) {
            fragment.dismiss()
        }

        if (fragment.tag == TAG_DELETE) {
            fragment.dismiss()

            // Only the positive button deletes; the negative button just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.delete()
            }
        }

        if (fragment.tag == TAG_SAVE) {
            fragment.dismiss()

            // The neutral button matches neither case, so the dialog closes and the editor stays
            // open with its edits.
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> closeWithoutSaving()
                DialogInterface.BUTTON_POSITIVE -> {
                    // Pending text is committed first so that the save includes the latest typing.
                    commitTextWatchers()
                    viewModel.navigate(AsyncDataViewModel.CloseAction.CLOSE_SAVED)
                }
            }
        }

        if (fragment.tag == TAG_PUBLISH_THUMBNAIL) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The image id is the one put into the dialog's tags by onImageAction; if it is
                // missing, or the image is no longer in the current data, the method returns
                // before the dismiss below.
                val imageId = fragment.dialogTags?.firstOrNull() ?: return
                val data = viewModel.detailedData.value ?: return
                // Publishes the image and marks it primary in one update; for example, an image in
                // workflow NEW becomes PUBLISHED and gains the IS_PRIMARY relation.
                val build = data.images?.find { it.id == imageId }?.let {
                    it.newBuilder()
                        .meta(it.meta.metaBuilder().workflow(Meta.WorkflowState.PUBLISHED).build())
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                        .build()
                } ?: return

                viewModel.updateImage(build)
            }

            fragment.dismiss()
        }
    }

    /**
     * Tries super first, then the discard dialog, then a plain close; it always returns true, so
     * the back press never passes further up.
     */
    override fun consumeBackPress(): Boolean {
        if (super.consumeBackPress()) {
            return true
        }

        if (confirmDiscardChanges()) {
            return true
        }

        closeIfUnchanged()

        return true
    }

    /**
     * Called when this editor will close without any saving attempts.
     */
    protected open fun closeIfUnchanged() {
        handleNavigationBack()
    }

    /**
     * Asks the user for a decision on how to proceed with the current edit.
     *
     * @return whether the dialog was shown
     */
    protected open fun confirmDiscardChanges(): Boolean {
        // hasChanges asks the view model by default; subclasses may override it.
        if (hasChanges) {
            showDialog(AlertDialogFragment.newBuilder()
                    .setMessage(context?.getString(R.string.alert_discard_changes))
                    .setPositiveButton(getString(R.string.yes))
                    .setNeutralButton(getString(R.string.cancel))
                    .setNegativeButton(getString(R.string.no))
                    .build(), TAG_SAVE)
            return true
        }
        return false
    }

    /**
     * Toolbar navigation follows the same path as back: ask when there are changes, otherwise
     * close.
     */
    private fun onNavigationClicked(v: View?) {
        if (!confirmDiscardChanges()) {
            closeIfUnchanged()
        }
    }

    /**
     * Wired only while in an erroneous state, as the reload action of the loading view.
     */
    private fun onReloadClicked(v: View?) {
        viewModel.reload()
    }

    private fun onDeleteClicked(v: View?) {
        // A non-null "ooi_id" argument means an existing object is being edited; without it a new
        // one is being created.
        val hasOoiId = arguments?.getString("ooi_id") != null

        // An existing object gets a delete dialog with a title; a new object with changes gets a
        // reset dialog; a new, unchanged object closes at once.
        if (hasOoiId || hasChanges) {
            val builder = AlertDialogFragment.newBuilder()
                    .setMessage(getString(if (hasOoiId) deleteDialogMessage else resetDialogMessage))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))


            if (hasOoiId) {
                builder.setTitle(getString(deleteTitle))
            }

            showDialog(builder.build(), TAG_DELETE)
        } else {
            closeWithoutSaving()
        }
    }

    /**
     * Called when the user discards the current edit.
     */
    protected open fun closeWithoutSaving() {
        handleNavigationBack()
    }

    /**
     * Flushes the text watchers before navigating so that the view model sees current text.
     */
    private fun onEditGeometryClicked(v: View?) {
        commitTextWatchers()
        viewModel.navigate(AsyncDataViewModel.CloseAction.EDIT_GEOMETRY)
    }

    /**
     * Same flush-then-navigate path; the view model answers with a navigation event.
     */
    private fun onCloseSavedClicked(v: View?) {
        commitTextWatchers()
        viewModel.navigate(AsyncDataViewModel.CloseAction.CLOSE_SAVED)
    }

    /**
     * Same flush-then-navigate path, with the PREVIEW action.
     */
    private fun onPreviewClicked(v: View?) {
        commitTextWatchers()
        viewModel.navigate(AsyncDataViewModel.CloseAction.PREVIEW)
    }

    /**
     * Acts only when the data is loaded and the image id exists in it; any other id is ignored.
     */
    override fun onImageAction(fragment: ImageEditFragment, imageId: String, action: ImageEditFragment.ImageAction) {
        val ooi = viewModel.detailedData.value ?: return
        val oldImage = ooi.images?.find { it.id == imageId } ?: return

        when (action) {
            ImageEditFragment.ImageAction.REMOVE -> viewModel.removeImage(oldImage)
            ImageEditFragment.ImageAction.EDIT -> {
                // Opens app.fragments.ImageEditFragment, which is not the imported
                // app.edit.ImageEditFragment, as a sub-module.
                showSubModule(app.fragments.ImageEditFragment.createWithOptions(oldImage, false, true))
            }
            ImageEditFragment.ImageAction.VIEW -> {
                val images = ooi.images ?: return

                // The viewer starts at the tapped image's position in the full image list.
                val viewerFragment = ImageViewerFragment.newInstance(images, images.indexOf(oldImage), true, true)

                // Converts the Kotlin pairs from the image editor into androidx Pairs for the
                // shared element transition.
                delegate.openFragmentWithTransitions(viewerFragment, imagesFragment?.collectTransitionElements()?.map { androidx.core.util.Pair(it.first, it.second) })
            }
            ImageEditFragment.ImageAction.SET_PRIMARY -> {
                // An unpublished image first needs confirmation, because the confirmation path in
                // onButtonClick publishes it as well as making it primary.
                if (oldImage.meta?.workflow != Meta.WorkflowState.PUBLISHED) {
                    showDialog(AlertDialogFragment.newBuilder()
                            .setTitle(getString(R.string.publish_image_thumbnail_title))
                            .setMessage(getString(R.string.publish_image_thumbnail_text))
                            .setPositiveButton(getString(R.string.ok))
                            .setTags(listOf(imageId))
                            .setNegativeButton(getString(R.string.cancel))
                            .build(),
                            TAG_PUBLISH_THUMBNAIL)
                } else {
                    // An image that is already published is simply given the IS_PRIMARY relation.
                    val newImage = oldImage.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build()

                    viewModel.updateImage(newImage)
                }
            }
        }
    }

    /**
     * Adds each image separately, in list order.
     */
    override fun onImagesAdded(fragment: ImageEditFragment, images: List<Image>) {
        for (image in images) {
            viewModel.addImage(image)
        }
    }

    /**
     * Does nothing here; the image list is reset from the view model's data on each load.
     */
    override fun onImagesCleared(fragment: ImageEditFragment) {
    }

    /**
     * Will be called every time a new image URI was picked. Loads the image and adds it with the device location
     * and the current user as author and source.
     */
    override fun onImageUriPicked(fragment: ImageEditFragment, uri: Uri, deviceLocation: Location?) {
        // This local name shadows the viewModel property, which is why the code below writes
        // this.viewModel.
        val viewModel = UserViewModel2.getUserFromFragment(this)

        // Waits for a single user value, then loads the image using the URI string as its id.
        viewModel.observeOnce(lifecycleOwner) { currentUser ->
            val imageId = uri.toString()

            this.viewModel.loadImage(imageId) { changedImage ->
                if (changedImage != null) {
                    // The point comes from the device location, or is null. The new meta carries
                    // only the user's author and source, and the IS_GALLERY relation is added.
                    val build = changedImage.newBuilder()
                            .point(if (deviceLocation != null) deviceLocation.toApiLocation() else null)
                            .meta(Meta.builder()
                                    .author(currentUser?.meta?.author)
                                    .source(currentUser?.meta?.source)
                                    .build())
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .build()

                    this.viewModel.addImage(build)
                }
            }
        }
    }

    /**
     * When true, opening an existing object adds its id to the recently viewed basket.
     */
    protected open val shouldTrackRecentlyViewed: Boolean = true

    /**
     * For an existing object, isDeleteButtonVisible decides visibility; for a new one the button
     * is always shown and relabeled as discard.
     */
    protected fun setupDeleteButton() {
        val hasOoiId = arguments?.getString("ooi_id") != null

        deleteButton?.setOnClickListener(::onDeleteClicked)

        if (hasOoiId) {
            deleteButton?.visibility = if (!isDeleteButtonVisible) View.GONE else View.VISIBLE
        } else {
            deleteButton?.visibility = View.VISIBLE
            deleteButton?.setText(R.string.discard)
        }
    }

    /**
     * Replaces the navigation icon of the toolbar.
     */
    fun updateNavigationIcon() {
        // AppCompatResources resolves the drawable in a way that also supports vector drawables on
        // older platform versions.
        toolbar?.setNavigationIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(requireContext(), 2131231266))
    }

    /**
     * Enables or disables the translate behavior of the bottom button layout.
     */
    fun setBottomButtonsBehaviorEnabled(enabled: Boolean) {
        // Changes nothing unless the bottom layout sits in a CoordinatorLayout.
        val layoutParams = buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        layoutParams.behavior = if (enabled) TranslateBottomBehavior() else null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts busy; onDetailLoaded later switches to idle or erroneous.
        setLoadingState(State.BUSY)

        // Observers are bound to lifecycleOwner, and they need the view model that onCreate has
        // already created.
        viewModel.detailedData.observe(lifecycleOwner, Observer(::onDetailLoaded))
        viewModel.navigationEvents.observe(lifecycleOwner, ::onNavigationEvent)
        viewModel.busyState.observe(lifecycleOwner, Observer(::onBusyChanged))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ooiId = arguments?.getString("ooi_id")

        // The savedInstanceState check keeps recreation from adding the id to the basket again.
        if (ooiId != null && savedInstanceState == null) {
            if (shouldTrackRecentlyViewed) {
                RepositoryManager.instance(requireContext()).baskets.updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD, ooiId).async(null)
            }
        }

        // Must run before onActivityCreated, which observes the view model.
        viewModel = createViewModel()
        // The id is null for a new object; the arguments are passed along for the view model to
        // use.
        viewModel.loadDetailed(ooiId, arguments)

        // Fresh maps for each fragment instance; onDestroyView empties them.
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()
        formatter = FormatterFactory.createWithUnits(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout specified for this fragment
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

        // Setup the toolbar for displaying a title
        toolbar = holder.findView(R.id.toolbar)
        // Back-style navigation from the toolbar goes through onNavigationClicked.
        setupToolbar(toolbar)
        toolbar?.setNavigationOnClickListener(::onNavigationClicked)

        // The map fragment and its edit button are set up only in this branch; otherwise the whole
        // static map layout is hidden.
        if (hasMapBox && this.canExecuteTransaction()) {
            mapFragment = MapBoxFragment.createInstance(false)?.also { fragment ->
                childFragmentManager.beginTransaction()
                        .replace(R.id.static_map_fragment_container, fragment, "map_box_fragment")
                        .commit()
            }

            staticMapEditButton = holder.findView<Button>(R.id.static_map_button_edit).also {
                it?.text = requireContext().getString(editButtonLabel)
                it?.setOnClickListener(::onEditGeometryClicked)
            }
        } else {
            // Hide map view
            holder.findView<View>(R.id.static_map_layout)?.visibility = View.GONE
        }

        loadingStateView = holder.findView(R.id.loading_state)
        contentContainer = holder.findView<ViewGroup>(R.id.content_container)?.also {
            it.visibility = View.INVISIBLE
        }
        buttonLayoutBottom = holder.findView<ViewGroup>(R.id.button_layout_bottom)?.also {
            it.visibility = View.INVISIBLE
        }
        titleEdit = holder.findEditText(R.id.edit_title)?.also {
            // Limit max title length
            it.filters = it.filters?.plus(InputFilter.LengthFilter(250))
        }
        titleContainer = holder.findView(R.id.edit_title)

        // Must run after titleEdit and titleContainer are found; likewise setupDeleteButton needs
        // deleteButton first.
        setupTitleField()

        deleteButton = holder.findView(R.id.button_delete)

        setupDeleteButton()

        resumeButton = holder.findView(R.id.button_resume)

        // Runs before the layout from customLayoutId is inflated and before leftButton and
        // rightButton are found, so those views are not available yet.
        setupCustomViews()

        leftButton = holder.findView<Button>(R.id.button_left)?.also {
            it.setOnClickListener(::onCloseSavedClicked)
        }
        rightButton = holder.findView<Button>(R.id.button_right)?.also {
            it.setOnClickListener(::onPreviewClicked)
        }

        // Inflate the correct content
        inflater.inflate(customLayoutId, holder.findView(R.id.custom_content_container))

        // Reuses an image editor that was restored by the child fragment manager.
        imagesFragment = childFragmentManager.findFragmentByTag(FRAGMENT_EDIT_IMAGES) as? ImageEditFragment

        // A new image editor is added only when none exists and the layout has a container for it.
        if (this.canExecuteTransaction() && imagesFragment == null && holder.findView<View>(R.id.edit_images_fragment_container) != null) {
            imagesFragment = ImageEditFragment.newInstance(getString(R.string.media))?.also { fragment ->
                childFragmentManager.beginTransaction()
                        .replace(R.id.edit_images_fragment_container, fragment, FRAGMENT_EDIT_IMAGES)
                        .commit()
            }
        }

        markInsetsDirty(holder.findView(R.id.custom_content_container))

        return holder.view
    }

    /**
     * Listeners are detached while the maps still hold them; clearing the maps first would lose
     * the references needed to remove them.
     */
    override fun onDestroyView() {
        detachAllListeners()
        textWatchers.clear()
        compoundButtonListeners.clear()

        super.onDestroyView()
    }

    /**
     * Registering only stores the watcher; it is added to the field in attachAllListeners.
     */
    protected fun setupTitleField() {
        if (isTitleEditable) {
            titleContainer?.visibility = View.VISIBLE
            registerTextWatcher(titleEdit, object : EditableListener() {
                override fun onTextChanged(s: Editable) {
                    // Runs on the builder, so title(...) sets the builder's title.
                    viewModel.updateDetailed {
                        title(s.toString())
                    }
                }
            })
        } else {
            // Remove title margin
            val layoutParams = titleContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            // The layout params are written back so that the zero margin takes effect.
            if (layoutParams != null) {
                layoutParams.topMargin = 0
                titleContainer?.layoutParams = layoutParams
            }
            titleContainer?.visibility = View.GONE
        }
    }

    /**
     * Show a new sub-module.
     *
     * @param fragment sub-module fragment
     */
    fun showSubModule(fragment: BaseFragment) {
        // Returns without doing anything when canExecuteTransaction is false.
        if (!this.canExecuteTransaction()) {
            return
        }

        hideKeyboard()

        // The sub-module is added to the back stack so that onFragmentReady or a back press can
        // pop it.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment, "submodule_fragment")
                .addToBackStack("submodule_fragment")
                .commit()
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        if (!this.canExecuteTransaction()) {
            return
        }

        // A child that reports it is ready is removed by popping the sub-module back stack.
        childFragmentManager.popBackStack()
    }

    private fun attachAllListeners() {
        // The watchers are paused before they are added to their fields again.
        pauseTextWatchers()

        for ((field, listener) in textWatchers) {
            field.addTextChangedListener(listener)
        }

        for ((field, listener) in compoundButtonListeners.entries) {
            field.setOnCheckedChangeListener(listener)
        }
    }

    private fun detachAllListeners() {
        pauseTextWatchers()

        for ((field, listener) in textWatchers) {
            field.removeTextChangedListener(listener)
        }

        // Only the key is needed, because clearing takes a null listener.
        for ((field) in compoundButtonListeners.entries) {
            field.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Calls pause on every registered watcher; both attach and detach do this first.
     */
    fun pauseTextWatchers() {
        for (watcher in textWatchers.values) {
            watcher.pause()
        }
    }

    /**
     * Called before every viewModel.navigate in this class so that each watcher commits what it
     * holds.
     */
    fun commitTextWatchers() {
        for (watcher in textWatchers.values) {
            watcher.commit()
        }
    }

    /**
     * A null field is ignored, so it is safe to register views from optional lookups.
     */
    protected fun registerTextWatcher(editText: EditText?, delayedTextWatcher: EditableListener) {
        if (editText != null) {
            textWatchers[editText] = delayedTextWatcher
        }
    }

    /**
     * A null button is ignored; registering again replaces the earlier listener.
     */
    protected fun registerCompoundButtonListener(checkBox: CompoundButton?, listener: CompoundButton.OnCheckedChangeListener) {
        if (checkBox != null) {
            compoundButtonListeners[checkBox] = listener
        }
    }

    /**
     * Creates a listener that picks up changes for CompoundButtons like Switch/CheckBox
     * that affect the Ooi's publish state and applies those changes to the builder.
     */
    protected fun createPublishSwitchListener(getError: (() -> Pair<String, Boolean>?)? = null): CompoundButton.OnCheckedChangeListener {
        // Each change first fetches the user once, so the outcome depends on the login state at
        // that moment.
        return object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val userViewModel = UserViewModel2.getUserFromFragment(this@OoiEditFragment)

                userViewModel.observeOnce(lifecycleOwner) { user ->
                    if (user != null) {
                        // getError returns a message and a flag: true shows a dialog, false shows
                        // a toast; null means the change is allowed.
                        val error = getError?.invoke()

                        if (error != null) {
                            // Reverts the check with the listener removed, so reverting does not
                            // call this listener again.
                            buttonView?.setOnCheckedChangeListener(null)
                            buttonView?.setChecked(!isChecked)
                            buttonView?.setOnCheckedChangeListener(this)

                            if (error.second) {
                                showDialog(AlertDialogFragment.newBuilder()
                                        .setMessage(error.first)
                                        .setNeutralButton(getString(R.string.ok))
                                        .build(), TAG_PUBLISH_NO)
                            } else {
                                Toast.makeText(requireContext(), error.first, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Checked becomes PUBLISHED; unchecked becomes INCOMPLETE for a Basket
                            // and NEW for anything else.
                            viewModel.updateDetailed { currentData ->
                                val workflow = if (isChecked) Meta.WorkflowState.PUBLISHED else {
                                    if (currentData is Basket) Meta.WorkflowState.INCOMPLETE else Meta.WorkflowState.NEW
                                }

                                meta(currentData.meta.metaBuilder().workflow(workflow).build())
                            }
                        }
                    } else {
                        // Without a user the check is reverted the same way and the login screen
                        // opens.
                        buttonView?.setOnCheckedChangeListener(null)
                        buttonView?.setChecked(!isChecked)
                        buttonView?.setOnCheckedChangeListener(this)

                        Navigator.openLogin(this@OoiEditFragment, tag = "login_dialog")
                    }
                }

            }
        }
    }

    /**
     * Shows or dismisses the please-wait dialog depending on the busy state.
     */
    private fun onBusyChanged(isBusy: Boolean) {
        // Each busy change shows or dismisses the same tagged dialog.
        if (isBusy) {
            showDialog(AlertDialogFragment.newBuilder()
                    .setProgress(true)
                    .setMessage(getString(R.string.pleaseWait))
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .build(), TAG_PLEASE_WAIT)
        } else {
            dismissDialog(TAG_PLEASE_WAIT)
        }
    }

    /**
     * Notifies events from the view model that require navigation.
     */
    private fun onNavigationEvent(navigationEvent: AsyncDataViewModel.CloseAction?) {
        // Null events are ignored.
        if (navigationEvent == null) {
            return
        }

        handleNavigationEvent(navigationEvent)
    }

    /**
     * Notifies incoming editable data. After this callback the editor is fully populated and can be shown to the user.
     */
    private fun onDetailLoaded(incomingData: T?) {
        // Detaching first keeps the values set below from reaching the watchers and the view
        // model.
        detachAllListeners()

        if (incomingData != null) {
            setLoadingState(State.IDLE)
            // Fall back to the default title if the OOI title is blank
            setToolbarTitle2(if (incomingData.title != null && !incomingData.title.isNullOrBlank()) incomingData.title else com.zendelix.showcase.framework.ViewLayoutUtils.getModuleTitle(this))

            // Leaves a field the user is typing in untouched.
            TextViewHelper.setTextIfUnfocused(titleEdit, incomingData.title)

            // Once the map is ready, it keeps the snippet targets, clears old trails, adds the
            // detailed trail when overlay layers exist, applies the changes and fits to the
            // object.
            mapFragment?.whenMapReady { map ->
                map.snippetUpdater
                        .retainSnippetTargets()
                        .clearTrails()
                        .also { builder ->
                            GeoJsonOverlays.detailedLayers(requireContext(), incomingData)?.let {
                                map.applySnippetChanges(builder.addDetailedTrail(incomingData, it))
                            }
                        }
                        .apply {
                            map.applySnippetChanges(this)
                        }

                map.fitToDetailed(incomingData, false)
            }

            imagesFragment?.setImages(incomingData.images)

            // Save is enabled only when there are changes; applyPermissions may override this
            // below.
            leftButton?.isEnabled = hasChanges
        } else if (!viewModel.isLoading) {
            setLoadingState(State.ERRONEOUS)
        }

        // bindData also receives null, so subclasses must handle a missing value.
        bindData(incomingData)

        // Permissions are applied only when the resource flag is on and the user does not own the
        // content.
        if (incomingData != null && resources.getBoolean(R.bool.dms__enabled)) {
            val isOwnedContent = RepositoryManager.instance(requireContext()).utils().isOwnedContent(incomingData)

            if (!isOwnedContent) {
                applyPermissions(incomingData.meta?.permissions ?: emptySet())
            }
        }

        // Listeners go back on only after every view has been set.
        attachAllListeners()
    }

    /**
     * Use this method handling the incoming navigation event. By default, you should at least handle @link CloseAction.CLOSE_DELETED}, @link CloseAction.CLOSE_SAVED},
     * @link CloseAction.EDIT_GEOMETRY} and @link CloseAction.PREVIEW}.
     */
    protected open fun handleNavigationEvent(navigationEvent: AsyncDataViewModel.CloseAction) {
        // The keyboard is hidden for every event, including skipped ones.
        hideKeyboard()

        when (navigationEvent) {
            AsyncDataViewModel.CloseAction.CLOSE_SAVED -> onSavedAndClosed()
            AsyncDataViewModel.CloseAction.CLOSE_DELETED -> onDeleted()
            AsyncDataViewModel.CloseAction.PREVIEW -> openPreview()
            AsyncDataViewModel.CloseAction.EDIT_GEOMETRY -> onEditGeometry()
            else -> Logger2.log(javaClass.name, "Skip navigation event: $navigationEvent")
        }
    }

    /**
     * Will be called after loading content the user does not own and is supposed to disable editable views based on the provided [Meta.permissions].
     */
    protected open fun applyPermissions(permissions: Set<Permission>) {
        // Each button is enabled exactly when its permission is in the set; an empty set disables
        // all three.
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
        staticMapEditButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    /**
     * Invoked when an image was updated, or removed if no image is given.
     */
    override fun onImageUpdated(imageId: String?, image: Image?) {
        // A null id is ignored; a null image means that the image with that id is removed.
        if (imageId != null) {
            if (image != null) {
                viewModel.updateImage(image)
            } else {
                viewModel.detailedData.value?.images?.find { it.id == imageId }?.let(viewModel::removeImage)
            }
        }
    }

}
