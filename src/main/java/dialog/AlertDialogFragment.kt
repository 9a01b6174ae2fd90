/*
 * Builds a configurable alert dialog as a DialogFragment. Builder collects the settings, toBundle
 * writes them under string keys, and build attaches that bundle as the new fragment's arguments.
 * onCreate reads the same keys back into private fields, and onCreateDialog turns them into either
 * a MaterialDialog bottom sheet or a MaterialAlertDialogBuilder dialog. Each path adds title,
 * message and buttons, then picks one content kind (list, text input or progress) in a fixed
 * order. Each click goes first to an overridable hook and then to an optional listener. Checkbox
 * state and typed text are written back into fields, so callers read them through
 * isCheckboxChecked and inputText.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.BaseFragment
import app.ui.fragments.VibrationHelper
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Every setting comes from arguments in onCreate, so an instance must carry a Builder bundle
 * before the framework creates it; without arguments onCreate throws. Subclasses react through the
 * open hooks, and outside code through SelectionListener and ButtonListener.
 */
open class AlertDialogFragment : BaseDialogFragment() {

    /**
     * These fields mirror the Builder's and are filled only in onCreate. Until then they hold the
     * defaults shown here, which differ from the Builder's for cancelable, the touch-outside flag,
     * checkedItem and the auto-dismiss flag.
     */
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    private var items: Array<String>? = null
    /**
     * Non-null selects multi-choice mode. In the standard dialog the click handler flips entries
     * in this same array, so it tracks the live selection there.
     */
    private var checkedItems: BooleanArray? = null
    private var checkedItem: Int = 0
    /**
     * Carried through the bundle and exposed by dialogTags, itemIds and values; dialog building
     * itself never reads them.
     */
    private var tags: Array<String>? = null
    private var cancelable: Boolean = false
    private var cancelableOnTouchOutside: Boolean = false
    private var autoDismissOnSingleChoice: Boolean = false
    private var textInput: Boolean = false
    private var textInputHint: String? = null
    private var textInputType: Int = 0
    private var progress: Boolean = false
    private var checkbox: Boolean = false
    private var checkboxText: String? = null
    /**
     * Starts from the bundle value and is overwritten by the checkbox listener in either path, so
     * it always holds the latest toggle.
     */
    private var checkboxChecked: Boolean = false

    /**
     * Chooses which of the two branches of onCreateDialog builds the dialog.
     */
    private var bottomSheet: Boolean = false

    /**
     * Stays null until text is edited. The bottom-sheet input callback and the standard
     * TextWatcher both overwrite it on each change, so it holds the latest text; in the standard
     * path that can be empty after deleting.
     */
    var inputText: String? = null
        private set

    /**
     * Receives multi-choice selections only, after onItemsSelected has run.
     */
    @BaseFragment.Delegation
    private var selectionListener: SelectionListener? = null

    /**
     * Receives button presses and single or plain list taps alike. Buttons pass the negative
     * DialogInterface.BUTTON_ constants and list taps pass an item index of zero or more, so a
     * listener can tell the two apart.
     */
    @BaseFragment.Delegation
    private var buttonListener: ButtonListener? = null

    /**
     * Reflects the bundle value until the user toggles the checkbox.
     */
    val isCheckboxChecked: Boolean get() = checkboxChecked
    /**
     * Both paths test this before hasValidCheckedItem, so a checked-items array wins over a single
     * checked index.
     */
    val hasCheckedItems: Boolean get() = checkedItems != null
    /**
     * Int.MIN_VALUE is the Builder sentinel for "no single choice". -1 also passes the upper
     * bound but not the lower one, so it is treated as valid here. Only the upper bound against
     * items is checked.
     */
    val hasValidCheckedItem: Boolean get() = checkedItem != Int.MIN_VALUE && checkedItem < (items?.size ?: 0)

    // Falls back to the arguments while onCreate has not filled the fields yet
    val dialogItems: Array<String>? get() = this.items ?: arguments?.getStringArray("items")
    /**
     * Uses the same fallback to arguments as dialogItems.
     */
    val dialogTags: Array<String>? get() = this.tags ?: arguments?.getStringArray("tags")
    /**
     * itemIds and values are plain aliases that return the same tags array.
     */
    val itemIds: Array<String>? get() = dialogTags
    val values: Array<String>? get() = dialogTags

    /**
     * Invoked from the show listener in both paths. In the standard path it runs after the input's
     * positive-button state and focus have been set.
     */
    open fun onDialogReady() {}

    /**
     * Runs before buttonListener for every button, including the OK button added automatically for
     * text input.
     */
    open fun onButtonClicked(which: WhichButton) {}

    /**
     * Used for single-choice and plain list taps. In the standard path the text falls back to an
     * empty string when the index is outside the items array.
     */
    open fun onItemSelected(which: Int, text: String) {}

    /**
     * In the standard path the indices come out in ascending order, because they are rebuilt by
     * scanning checkedItems.
     */
    open fun onItemsSelected(which: IntArray, texts: List<String>) {}

    /**
     * Keys and defaults here must stay in step with Builder.toBundle. A key that does not match
     * silently falls back to the default given here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments ?: throw IllegalArgumentException("AlertDialogFragment has to be created via its Builder")

        title = args.getString("title")
        message = args.getString("message")
        positiveButton = args.getString("positive_button")
        neutralButton = args.getString("neutral_button")
        negativeButton = args.getString("negative_button")
        items = args.getStringArray("items")
        checkedItems = args.getBooleanArray("checked_items")
        // The key is always written by Builder.toBundle, so the default of 0 only applies to
        // bundles built elsewhere. Builder writes Int.MIN_VALUE when no single choice was set.
        checkedItem = args.getInt("checked_item")
        tags = args.getStringArray("tags")
        // The leading underscore is part of the key and has to match toBundle exactly.
        cancelable = args.getBoolean("_cancelable", true)
        cancelableOnTouchOutside = args.getBoolean("cancelable_on_touch_outside", true)
        autoDismissOnSingleChoice = args.getBoolean("auto_dismiss_on_single_choice", true)
        textInput = args.getBoolean("text_input", false)
        // A missing key gives "", but an explicitly stored null is returned as null. Builder
        // stores a null hint when setTextInputHint was never called.
        textInputHint = args.getString("text_input_hint", "")
        textInputType = args.getInt("text_input_type", InputType.TYPE_CLASS_TEXT)
        progress = args.getBoolean("progress", false)
        checkbox = args.getBoolean("checkbox", false)
        // Builder always stores a non-null text, empty by default; the bottom-sheet path treats an
        // empty text as no prompt.
        checkboxText = args.getString("checkbox_text", "")
        checkboxChecked = args.getBoolean("checkbox_checked", false)

        bottomSheet = args.getBoolean("bottom_sheet", false)
    }

    /**
     * DialogFragment calls this after onCreate, so every field is set by now. Both branches use
     * the same order: title, message, buttons, vibration, checkbox, then content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (bottomSheet) {
            // WRAP_CONTENT lets the sheet size itself to its content.
            val dialog = MaterialDialog(requireContext(), BottomSheet(LayoutMode.WRAP_CONTENT))
            dialog.cancelable(cancelable)
            dialog.cancelOnTouchOutside(cancelableOnTouchOutside)
            dialog.setOnShowListener { onDialogReady() }

            // DialogFragment applies its own cancelable flag to the dialog it hosts, so the
            // fragment flag is set to match the dialog's.
            isCancelable = cancelable

            title?.let { dialog.title(text = it) }

            // With progress on, the message is shown inside the progress layout instead, so it is
            // not also set as the dialog message.
            if (!progress) {
                message?.let { dialog.message(text = it) }
            }

            // Each button runs the hook, then the listener with the matching DialogInterface
            // constant.
            positiveButton?.let {
                dialog.positiveButton(text = it) {
                    onButtonClicked(WhichButton.POSITIVE)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_POSITIVE)
                }
            }
            neutralButton?.let {
                dialog.neutralButton(text = it) {
                    onButtonClicked(WhichButton.NEUTRAL)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEUTRAL)
                }
            }
            negativeButton?.let {
                dialog.negativeButton(text = it) {
                    onButtonClicked(WhichButton.NEGATIVE)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE)
                }
            }

            // Vibration happens while the dialog is built, not on a click. For example, a dialog
            // with only a positive button does not vibrate.
            if (neutralButton != null || negativeButton != null) {
                VibrationHelper.vibrateMedium(dialog.context)
            }

            // Here the checkbox prompt is added alongside any list, input or progress content,
            // unlike the standard path where it replaces them. An empty text skips the prompt.
            if (checkbox) {
                checkboxText?.takeIf { it.isNotEmpty() }?.let {
                    dialog.checkBoxPrompt(
                        text = it,
                        isCheckedDefault = checkboxChecked
                    ) { checked ->
                        checkboxChecked = checked
                    }
                }
            }

            // The local copy gives a stable non-null value for the branches below.
            val items = this.items
            if (items != null) {
                if (hasCheckedItems) {
                    // Turns the boolean flags into indices. For example, [false, true, true] gives
                    // an initial selection of [1, 2].
                    val checked = checkedItems?.toList()?.mapIndexedNotNull { index, checked ->
                        if (checked) index else null
                    }?.toIntArray() ?: intArrayOf()
                    dialog.listItemsMultiChoice(
                        items = items.asList(),
                        initialSelection = checked
                    ) { _, indices, texts ->
                        onItemsSelected(indices, texts.map { it.toString() })
                        // This path does not write back into checkedItems, so that field keeps its
                        // initial values.
                        selectionListener?.onItemsSelected(this, indices)
                    }
                } else if (hasValidCheckedItem) {
                    // waitForPositiveButton is the inverse of auto-dismiss. When auto-dismiss is
                    // on, the callback runs on the tap itself and the sheet is then closed
                    // explicitly.
                    dialog.listItemsSingleChoice(
                        items = items.asList(),
                        initialSelection = checkedItem,
                        waitForPositiveButton = !autoDismissOnSingleChoice
                    ) { _, index, text ->
                        onItemSelected(index, text.toString())
                        // The item index goes to buttonListener in place of a button constant.
                        buttonListener?.onButtonClick(this, index)
                        if (autoDismissOnSingleChoice) {
                            dialog.dismiss()
                        }
                    }
                } else {
                    // This branch is reached for any non-null items, so an empty array produces an
                    // empty list rather than falling through to input or progress as in the
                    // standard path.
                    dialog.listItems(
                        items = items.asList()
                    ) { _, index, text ->
                        onItemSelected(index, text.toString())
                        buttonListener?.onButtonClick(this, index)
                    }
                }
            } else if (textInput) {
                // With waitForPositiveButton false the callback runs as the text changes, which
                // keeps inputText current.
                dialog.input(
                    hint = textInputHint,
                    inputType = textInputType,
                    waitForPositiveButton = false,
                    allowEmpty = false
                ) { _, text ->
                    inputText = text.toString()
                }
            } else if (progress) {
                // The progress layout is inflated without a parent, so customView attaches it. The
                // message goes inside the layout instead of through message.
                val view = LayoutInflater.from(dialog.context).inflate(R.layout.alert_dialog_layout_progress, null)
                // The message line is shown only when a message exists and is hidden otherwise, so
                // no empty gap remains.
                val progressMessage = view.findViewById<TextView>(R.id.progress_message)
                message?.let {
                    progressMessage.text = it
                    progressMessage.visibility = View.VISIBLE
                } ?: run { progressMessage.visibility = View.GONE }

                dialog.customView(view = view)
            }

            dialog.show()

            return dialog
        } else {
            // Standard path. Unlike the bottom sheet, this chain makes checkbox, list, input and
            // progress mutually exclusive, in that priority.
            val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(cancelable)

            isCancelable = cancelable

            title?.let {
                builder.setTitle(it)
            }

            if (!progress) {
                message?.let {
                    builder.setMessage(it)
                }
            }

            positiveButton?.let {
                builder.setPositiveButton(it) { _, _ ->
                    onButtonClicked(WhichButton.POSITIVE)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_POSITIVE)
                }
            }
            neutralButton?.let {
                builder.setNeutralButton(it) { _, _ ->
                    onButtonClicked(WhichButton.NEUTRAL)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEUTRAL)
                }
            }
            negativeButton?.let {
                builder.setNegativeButton(it) { _, _ ->
                    onButtonClicked(WhichButton.NEGATIVE)
                    buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE)
                }
            }

            // Same rule as the bottom-sheet path: vibrate while building when a neutral or
            // negative button exists.
            if (neutralButton != null || negativeButton != null) {
                VibrationHelper.vibrateMedium(builder.context)
            }

            // The checkbox view replaces all other content, so items, text input and progress are
            // ignored when checkbox is on.
            if (checkbox) {
                val checkBoxView = LayoutInflater.from(builder.context).inflate(R.layout.alert_dialog_layout_checkbox, null)
                // The lookup is null-safe. If the layout has no view with this id, the layout is
                // still set as the view but the checkbox is left unwired.
                checkBoxView.findViewById<CheckBox>(com.huawei.wearengine.R.id.checkbox)?.apply {
                    isChecked = checkboxChecked
                    setOnCheckedChangeListener { _, isChecked -> checkboxChecked = isChecked }
                    // A null text keeps the layout's own label; the Builder's empty default clears
                    // it.
                    checkboxText?.let { setText(it) }
                }
                builder.setView(checkBoxView)
            } else if (!items.isNullOrEmpty()) {
                if (hasCheckedItems) {
                    // The same checkedItems array is handed to the framework and updated here. For
                    // example, [true, false, true] with a tap that checks index 1 becomes [true,
                    // true, true] and reports indices [0, 1, 2].
                    builder.setMultiChoiceItems(dialogItems, checkedItems) { _, which, isChecked ->
                        checkedItems?.set(which, isChecked)
                        val indices = checkedItems?.mapIndexed { index, checked ->
                            if (checked) index else null
                        }?.filterNotNull()?.toIntArray() ?: intArrayOf()
                        // Keeps the labels whose positions appear in indices, so texts line up
                        // with indices one to one.
                        val texts = dialogItems?.filterIndexed { index, _ -> indices.contains(index) }
                        onItemsSelected(indices, texts ?: emptyList())
                        selectionListener?.onItemsSelected(this, indices)
                    }
                } else if (hasValidCheckedItem) {
                    // An index of -1 shows the list with no row checked.
                    builder.setSingleChoiceItems(dialogItems, checkedItem) { _, which ->
                        onItemSelected(which, dialogItems?.getOrNull(which) ?: "")
                        buttonListener?.onButtonClick(this, which)
                        if (autoDismissOnSingleChoice) {
                            // This dismisses through the fragment, whereas the bottom-sheet path
                            // dismisses the MaterialDialog directly.
                            dismiss()
                        }
                    }
                } else {
                    // A plain item list dismisses the dialog after a tap, so no auto-dismiss flag
                    // is consulted here.
                    builder.setItems(dialogItems) { _, which ->
                        onItemSelected(which, dialogItems?.getOrNull(which) ?: "")
                        buttonListener?.onButtonClick(this, which)
                    }
                }
            } else if (textInput) {
                // Without any button there would be no way to confirm the input, so an OK positive
                // button is added only when none of the three was configured.
                if (positiveButton == null && neutralButton == null && negativeButton == null) {
                    builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                        onButtonClicked(WhichButton.POSITIVE)
                        buttonListener?.onButtonClick(this, DialogInterface.BUTTON_POSITIVE)
                    }
                }
                val editTextInputView = LayoutInflater.from(builder.context).inflate(R.layout.alert_dialog_edit_text_input, null)

                // A null hint from the Builder leaves the field without a hint.
                editTextInputView.findViewById<TextInputLayout>(R.id.input_layout)?.apply {
                    hint = textInputHint
                    editText?.inputType = textInputType
                    editText?.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable) {
                        }

                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        // Enables the positive button only while the text is not blank. The dialog
                        // is the fragment's own dialog, looked up at the time of the change.
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            inputText = s.toString()
                            (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !s.isBlank()
                        }
                    })
                }
                builder.setView(editTextInputView)
            } else if (progress) {
                val progressView = LayoutInflater.from(builder.context).inflate(R.layout.alert_dialog_layout_progress, null)
                val progressMessage = progressView.findViewById<TextView>(R.id.progress_message)
                message?.let {
                    progressMessage.text = it
                    progressMessage.visibility = View.VISIBLE
                } ?: run { progressMessage.visibility = View.GONE }
                builder.setView(progressView)
            }

            val dialog = builder.create()
            // The touch-outside flag is applied to the created dialog, after builder.create().
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside)
            dialog.setOnShowListener {
                // Sets the initial button state on show. For example, an empty field starts with
                // the positive button disabled until a non-blank character is typed.
                if (textInput) {
                    val editText = this.dialog?.findViewById<TextInputLayout>(R.id.input_layout)?.editText
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !editText?.text.isNullOrBlank()
                    // Focus goes to the field so typing can begin at once.
                    editText?.requestFocus()
                }
                onDialogReady()
            }

            return dialog
        }
    }

    /**
     * Called with the fragment and the indices of all currently checked items.
     */
    fun interface SelectionListener {
        fun onItemsSelected(fragment: AlertDialogFragment, which: IntArray)
    }

    /**
     * The which value is either a negative DialogInterface button constant or a list index.
     */
    fun interface ButtonListener {
        fun onButtonClick(fragment: AlertDialogFragment, which: Int)
    }

    /**
     * Collects settings with defaults that differ from the fragment's field defaults. Every setter
     * returns this same Builder for chaining, and the alias methods further down only forward to
     * the setters.
     */
    class Builder {

        private var bottomSheet: Boolean = false
        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        /**
         * Int.MIN_VALUE means no single choice, so hasValidCheckedItem is false and a plain list
         * is shown.
         */
        private var checkedItem: Int = Int.MIN_VALUE
        private var checkboxChecked: Boolean = false
        private var checkboxText: String = ""
        private var tags: Array<String>? = null
        private var cancelable: Boolean = true
        private var cancelableOnTouchOutside: Boolean = true
        private var autoDismissOnSingleChoice: Boolean = true
        private var textInput: Boolean = false
        /**
         * Stays null unless setTextInputHint is called; toBundle then stores the null explicitly.
         */
        private var textInputHint: String? = null
        private var textInputType: Int = InputType.TYPE_CLASS_TEXT
        private var progress: Boolean = false
        private var checkBox: Boolean = false

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setPositiveButton(positiveButton: String?): Builder {
            this.positiveButton = positiveButton
            return this
        }

        fun setNeutralButton(neutralButton: String?): Builder {
            this.neutralButton = neutralButton
            return this
        }

        fun setNegativeButton(negativeButton: String?): Builder {
            this.negativeButton = negativeButton
            return this
        }

        fun setAutoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
            return this
        }

        fun setBottomSheet(bottomSheet: Boolean): Builder {
            this.bottomSheet = bottomSheet
            return this
        }

        fun setItems(items: List<String>): Builder {
            return setItems(items.toTypedArray())
        }

        /**
         * Resets checkedItem to the sentinel, so a previous single-choice index no longer applies.
         */
        fun setItems(items: Array<String>): Builder {
            this.items = items
            checkedItem = Int.MIN_VALUE
            return this
        }

        fun setItemsChecked(items: List<String>, checkedItems: BooleanArray): Builder {
            return setItemsChecked(items.toTypedArray(), checkedItems)
        }

        /**
         * Throws IllegalArgumentException when the two arrays differ in length. The sentinel
         * written here means multi-choice alone decides the mode.
         */
        fun setItemsChecked(items: Array<String>, checkedItems: BooleanArray): Builder {
            this.items = items
            this.checkedItems = checkedItems
            this.checkedItem = Int.MIN_VALUE
            require(checkedItems.size == items.size) { "Items and checkedItems must not be null and have same size" }
            return this
        }

        fun setCheckedItem(items: List<String>, checkedItem: Int): Builder {
            return setCheckedItem(items.toTypedArray(), checkedItem)
        }

        /**
         * Accepts -1 through lastIndex. For example, with 3 items -1 to 2 pass and 3 throws; with
         * no items only -1 passes.
         */
        fun setCheckedItem(items: Array<String>, checkedItem: Int): Builder {
            this.items = items
            this.checkedItem = checkedItem
            require(checkedItem in -1..items.lastIndex) { "checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'" }
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setTags(tags: List<String>): Builder {
            return setTags(tags.toTypedArray())
        }

        fun setTags(tags: Array<String>): Builder {
            this.tags = tags
            return this
        }

        fun setTextInput(textInput: Boolean): Builder {
            this.textInput = textInput
            return this
        }

        fun setTextInputHint(textInputHint: String): Builder {
            this.textInputHint = textInputHint
            return this
        }

        fun setTextInputType(textInputType: Int): Builder {
            this.textInputType = textInputType
            return this
        }

        fun setProgress(progress: Boolean): Builder {
            this.progress = progress
            return this
        }

        fun setCheckBox(checkBox: Boolean): Builder {
            this.checkBox = checkBox
            return this
        }

        fun setCheckboxChecked(checked: Boolean): Builder {
            this.checkboxChecked = checked
            return this
        }

        fun setCheckboxText(checkBoxText: String): Builder {
            this.checkboxText = checkBoxText
            return this
        }

        fun setCancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }

        /**
         * Writes every field, including nulls and the Int.MIN_VALUE sentinel, so the fragment sees
         * the Builder's defaults rather than its own read defaults.
         */
        fun toBundle(): Bundle {
            return Bundle().apply {
                putString("title", title)
                putString("message", message)
                putString("positive_button", positiveButton)
                putString("neutral_button", neutralButton)
                putString("negative_button", negativeButton)
                putStringArray("items", items)
                putBooleanArray("checked_items", checkedItems)
                putInt("checked_item", checkedItem)
                putStringArray("tags", tags)
                putBoolean("_cancelable", cancelable)
                putBoolean("cancelable_on_touch_outside", cancelableOnTouchOutside)
                putBoolean("auto_dismiss_on_single_choice", autoDismissOnSingleChoice)
                putBoolean("text_input", textInput)
                putString("text_input_hint", textInputHint)
                putInt("text_input_type", textInputType)
                putBoolean("progress", progress)
                putBoolean("checkbox", checkBox)
                putString("checkbox_text", checkboxText)
                putBoolean("checkbox_checked", checkboxChecked)
                putBoolean("bottom_sheet", bottomSheet)
            }
        }

        /**
         * The methods below are aliases. Each one forwards to a setter and returns the same
         * Builder.
         */
        fun title(title: String?) = setTitle(title)
        fun message(message: String?) = setMessage(message)
        fun positiveButton(text: String?) = setPositiveButton(text)
        fun negativeButton(text: String?) = setNegativeButton(text)
        fun neutralButton(text: String?) = setNeutralButton(text)
        fun cancelable(cancelable: Boolean) = setCancelable(cancelable)
        fun cancelableOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun items(items: List<String>) = setItems(items)
        fun tags(tags: List<String>) = setTags(tags)
        fun itemTags(tags: List<String>) = setTags(tags)
        fun values(values: List<String>) = setTags(values)
        /**
         * Takes a List and goes through setCheckedItem, so the same range check applies.
         */
        fun singleChoiceItems(items: List<String>, checkedItem: Int) = setCheckedItem(items, checkedItem)
        fun closeOnSelection(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun closeOnSelect(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun canceledOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun setCanceledOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun closeOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun showProgress(progress: Boolean) = setProgress(progress)
        fun showCheckBox(checkBox: Boolean) = setCheckBox(checkBox)
        fun setCheckboxVisible(checkBox: Boolean) = setCheckBox(checkBox)
        fun checkBoxChecked(checked: Boolean) = setCheckboxChecked(checked)
        fun checkBoxText(text: String) = setCheckboxText(text)
        fun withInput(textInput: Boolean) = setTextInput(textInput)
        fun showInput(textInput: Boolean) = setTextInput(textInput)
        fun inputHint(hint: String) = setTextInputHint(hint)

        /**
         * Each call creates a new fragment with a new arguments Bundle, which onCreate reads
         * later.
         */
        fun build(): AlertDialogFragment {
            return AlertDialogFragment().apply {
                arguments = toBundle()
            }
        }

        /**
         * Equivalent to calling the Builder constructor.
         */
        companion object {
            @JvmStatic
            fun create(): Builder = Builder()
        }
    }

    /**
     * newBuilder and builder both return a fresh Builder with default settings.
     */
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
