/*
 * Provides the editing screen for a Basket, a user's list of entries, on top of the shared
 * OoiEditFragment flow. The view model loads the Basket and bindData copies its title, workflow
 * state and permissions into the title field and the publish switch. User edits go the other way:
 * the title watcher writes text into the view model through the Basket builder, and the publish
 * switch is guarded by validatePublish. A child SnippetGalleryFragment shows the basket's entries,
 * and its large button opens a full list of the entries in a separate fragment.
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
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import app.binding.LayoutHolder
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import androidx.appcompat.content.res.AppCompatResources
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import app.extensions.canExecuteTransaction
import app.extensions.textsBuilder
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.BasketViewModel
import kotlin.jvm.JvmStatic

class BasketEditFragment : OoiEditFragment<Basket, Basket.Builder>(),
    SnippetGalleryFragment.HeaderActionListener {

    companion object {
        /**
         * Builds the fragment with a title resource in its arguments, and adds "ooi_id" only when
         * an id is given, so an instance without one has no id key.
         */
        @JvmStatic
        fun newInstance(ooiId: String? = null): BasketEditFragment {
            return BasketEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.newList)
                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                    }
                }
            }
        }
    }

    /**
     * Set in onCreateView and read by bindData; it stays null until the view exists.
     */
    private var titleEditText: EditText? = null
    /**
     * Reflects whether the basket's workflow state is PUBLISHED; bindData sets its checked state
     * and may also change whether it is enabled.
     */
    private var publishSwitch: MaterialSwitch? = null

    /**
     * Does not allow publishing of empty Basket
     */
    private fun BasketEditFragment.validatePublish(): Pair<String, Boolean>? {
        // Blocks publishing only for a loaded basket whose items list exists and has size 0; a
        // null basket or a null items list returns null, so publishing is not blocked in those
        // cases.
        val basket = viewModel.data().value

        basket?.items?.let { items ->
            if (items.size == 0) {
                return Pair(getString(R.string.alert_title_publish_empty_collection), true)
            }
        }

        return null
    }

    /**
     * Runs on each data update and does nothing for null data; the child gallery is added only the
     * first time, and later calls reuse it.
     */
    override fun bindData(data: Basket?) {
        data?.let {
            // Title
            setupTitleField()

            setupDeleteButton()

            // Only writes the title while the field is unfocused, so a data update does not
            // overwrite text the user is typing.
            TextViewHelper.setTextIfUnfocused(titleEditText, it.texts?.long)

            publishSwitch?.isChecked = it.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // Limits the switch only for content the current user does not own when the dms flag
            // is on; it is enabled only if meta and its permissions exist and contain PUBLISH. For
            // owned content the enabled state is left unchanged.
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
                publishSwitch?.isEnabled = (data.meta != null &&
                        data.meta?.permissions != null &&
                        data.meta?.permissions?.contains(Permission.PUBLISH) == true)
            }

            // The tag lookup keeps repeated bindData calls from stacking duplicate galleries, and
            // canExecuteTransaction decides whether committing is allowed at this point.
            if (childFragmentManager.findFragmentByTag("item_snippets_fragment") == null
                && this.canExecuteTransaction()
            ) {
                childFragmentManager
                    .beginTransaction()
                    .add(
                        R.id.edit_basket_items_fragment_container,
                        SnippetGalleryFragment.newBuilder()
                            .setTitle(getString(R.string.list_entries))
                            .setShowButton(true)
                            .setAutoHideIfEmpty(true)
                            .setDisplay(
                                SnippetListFragment.newBuilder()
                                    .setMode(5)
                                    .setBasketId(it.id)
                                    .setBackgroundColor(R.color.oa_white)
                                    .setNestedScrollingEnabled2(false)
                                    .setOrientation(0)
                                    .setEmptyViewConfiguration(
                                        EmptyViewConfiguration.builder()
                                            .setText(getString(R.string.list_empty_title))
                                            .setHint(getString(R.string.list_empty_text))
                                            .build()
                                    )
                                    .setActionMenus(R.menu.delete_menu)
                            )
                            .build(),
                        "item_snippets_fragment"
                    )
                    .commit()
            }
        }
    }

    override val deleteDialogMessage: Int get() {
        return R.string.alert_delete_collection_text
    }

    /**
     * Refreshes the navigation icon after the base class has updated the toolbar.
     */
    override fun refreshToolbarState() {
        super.refreshToolbarState()

        updateNavigationIcon()
    }

    override val customLayoutId: Int get() = R.layout.layout_edit_basket

    override fun createViewModel(): AsyncDataViewModel<Basket, Basket.Builder> {
        return ViewModelProvider(this).get(BasketViewModel::class.java)
    }

    override val isDeleteButtonVisible: Boolean get() {
        // Hidden whenever asBasketId recognises either the id passed in the arguments or the
        // loaded basket's id; visible only when both give null.
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.data().value?.id) == null
    }

    override val isTitleEditable: Boolean get() {
        // Uses the same id test as isDeleteButtonVisible, so the title can be edited exactly when
        // deletion is offered.
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.data().value?.id) == null
    }

    override val hasMapBox: Boolean get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null without wiring any fields when the base class creates no view.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
            ?: return null
        val layoutHolder = LayoutHolder(rootView)

        // Uses a close icon instead of the default navigation icon on the toolbar.
        toolbar?.apply {
            navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)
        }

        titleEditText = layoutHolder.findView(R.id.edit_text_long)
        registerTextWatcher(titleEditText, object : EditableListener() {
            override fun onTextEdited(editable: Editable) {
                // Rebuilds the basket's texts from the current data, replacing only the long text
                // with the typed value.
                viewModel.update { currentData ->
                    texts(
                        currentData.texts.textsBuilder()
                            .longText(editable.toString())
                            .build()
                    )
                }
            }
        })

        // publish / unpublish workflow state of saved collection
        publishSwitch = layoutHolder.findView(R.id.switch_publish)
        // createPublishSwitchListener receives validatePublish as a lambda, so the check is made
        // against the current data each time the switch changes.
        registerCompoundButtonListener(
            publishSwitch,
            createPublishSwitchListener { validatePublish() }
        )

        return layoutHolder.view
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {
        val basket = viewModel.data().value
        // Does nothing until the basket has loaded and has an id.
        val basketId = basket?.id ?: return

        delegate.openFragmentWithTransitions(
            OoiListFragment.newInstance(
                getString(R.string.edit),
                SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setBasketId(basketId)
                    .setBackgroundColor(R.color.oa_white)
                    .setEmptyViewConfiguration(
                        EmptyViewConfiguration.builder()
                            .setText(getString(R.string.list_empty_title))
                            .setHint(getString(R.string.list_empty_text))
                            .build()
                    )
                    .setActionMenus(R.menu.delete_menu)
            ),
            null
        )
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
    }

    override fun onEditGeometry() {
    }
}
