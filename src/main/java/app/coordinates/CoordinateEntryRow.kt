/*
 * Collects one coordinate entry in a ConstraintLayout row of up to three line containers, inflated
 * together with a title, an expand/collapse button and an error line. Subclasses place field views
 * through setCoordinatesViews or addViews and override validateCoordinate and
 * createProjCoordinate. publishCoordinate joins the text of the fields and checked radio buttons,
 * validates it and passes any projected coordinate to the ConversionListener. Enable and focus
 * events from CoordinateEditText children become listener calls keyed by the row's type, which
 * setTitle must set first. The expanded flag is shared by setExpanded and the two click handlers
 * that invert it.
 */
package app.coordinates

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import org.locationtech.proj4j.ProjCoordinate as Coordinate

/**
 * UI class for entering a single coordinate.
 * For each different coordinate type a new class should be implemented.
 */
open class CoordinateEntryRow
/**
 * Instantiates a new Coordinate entry row.
 *
 * @param context the context
 */
@JvmOverloads constructor(context: Context) : ConstraintLayout(context), CoordinateEditText.Listener {

  // Null until setTitle runs; publishCoordinate, onEnableChanged and parts of onFocusChanged
  // return early while it is null.
  var type: String? = null
    private set
  // Set only through setConversionListener; every notification is skipped while it is null.
  var listener: ConversionListener? = null
    private set
  // Starts true to match the initially visible lines.
  private var expanded = true

  // Looked up once from the inflated layout and used only through safe calls, so a missing id
  // leaves the related step doing nothing.
  protected var rootContainer: ViewGroup?
  protected var titleView: TextView?
  protected var expandButton: ImageButton?
  var coordinateViewFirst: ViewGroup?
    private set
  var coordinateViewSecond: ViewGroup?
    private set
  var coordinateViewThird: ViewGroup?
    private set
  protected var errorView: TextView?
  private val builder: StringBuilder

  // With attachToRoot true the layout is added as a child of this row and the returned view is the
  // row itself, so the lookups search the whole inflated tree.
  init {
    val view = LayoutInflater.from(context).inflate(R.layout.view_coordinates_entry_row, this, true)
    rootContainer = view.findViewById(R.id.parentContainer)
    titleView = view.findViewById(com.huawei.wearengine.R.id.title)
    expandButton = view.findViewById(R.id.expand_collapse_button)
    coordinateViewFirst = view.findViewById(R.id.coordinate_view_first)
    coordinateViewSecond = view.findViewById(R.id.coordinate_view_second)
    coordinateViewThird = view.findViewById(R.id.coordinate_view_third)
    expandButton?.setOnClickListener({ onExpandClick(this@CoordinateEntryRow, it) })
    titleView?.setOnClickListener({ onTitleClick(this@CoordinateEntryRow, it) })
    errorView = view.findViewById(R.id.error_message)

    // One builder reused by the coordinate getter, which clears it before each read.
    builder = StringBuilder()
  }

  /**
   * Sets the type and shows its label as title.
   *
   * @param type type to be set
   */
  fun setTitle(type: String) {
    // The raw string is stored as given and becomes the key passed to every listener callback.
    this.type = type
    titleView?.text = CoordinatesHelper.getTypeLabel(context, type)
  }

  /**
   * Sets the type and shows its label as title.
   *
   * @param type type to be set
   */
  fun setTitle(type: CoordinatesItem.Type) {
    // Delegates with the enum's raw value.
    setTitle(type.mRawValue)
  }

  /**
   * Get the InputFilter that only lets alphabet entered
   */
  val letterInputFilter: InputFilter
    get() = InputFilter { source, start, end, dest, dstart, dend ->
      for (i in start until end) {
        // All or nothing: if any inserted character is not a letter the whole chunk becomes empty
        // and is dropped, so pasting 'ab1' inserts nothing while 'ab' is kept unchanged through
        // the null return. Each read of the property builds a new filter.
        if (!Character.isLetter(source[i])) {
          return@InputFilter ""
        }
      }

      null
    }

  /**
   * Get the InputFilter that only lets alphabet or digit entered
   */
  val letterOrDigitInputFilter: InputFilter
    get() = InputFilter { source, start, end, dest, dstart, dend ->
      for (i in start until end) {
        // Same all-or-nothing rule with digits allowed: 'N12' passes, while 'N-1' is dropped
        // entirely.
        if (!Character.isLetterOrDigit(source[i])) {
          return@InputFilter ""
        }
      }

      null
    }

  /**
   * Get the InputFilter that only lets alphabet, dot or slash entered
   */
  val letterDotOrSlashInputFilter: InputFilter
    get() = InputFilter { source, start, end, dest, dstart, dend ->
      for (i in start until end) {
        // Letters, '.' and '/' only: 'a.b/c' passes, while 'a b' is dropped because of the space.
        if (!Character.isLetter(source[i])
            && source[i] != '.'
            && source[i] != '/'
        ) {

          return@InputFilter ""
        }
      }

      null
    }

  //For overridden methods in child classes if needed
  open fun createProjCoordinate(type: String, coordinate: String): Coordinate? {
    // The base returns null, so publishCoordinate notifies nothing unless a subclass builds a
    // coordinate.
    return null
  }

  //For overridden methods in child classes if needed
  @SuppressLint("SetTextI18n")
  open fun setCoordinates(coordinate: String, showAsHint: Boolean = false) {
    //For overridden methods in child classes if needed
  }

  // Reads the fields in display order into one string with no separators: for a RadioGroup the
  // checked button's text, for any other child its text. Children '12', '°' and a group with 'N'
  // checked give '12°N'.
  private val coordinate: String
    get() {

      // Clearing first keeps text from an earlier read out of this one.
      builder.clear()

      coordinateViewFirst?.apply {
        for (i in 0 until childCount) {
          getChildAt(i)?.let {
            if (it is RadioGroup) {
              // With no button checked the id is -1, the lookup yields null and nothing is
              // appended for this group.
              it.findViewById<RadioButton>(it.checkedRadioButtonId)?.apply {
                builder.append(text)
              }
            } else {
              builder.append((it as TextView).text.toString())
            }
          }
        }
      }

      coordinateViewSecond?.apply {
        for (i in 0 until childCount) {
          getChildAt(i)?.let {
            if (it is RadioGroup) {
              it.findViewById<RadioButton>(it.checkedRadioButtonId)?.apply {
                builder.append(text)
              }
            } else {
              builder.append((it as TextView).text.toString())
            }
          }
        }
      }

      // Every child of the third line is read as text, with no RadioGroup case.
      coordinateViewThird?.apply {
        for (i in 0 until childCount) {
          getChildAt(i)?.let {
            builder.append((it as TextView).text.toString())
          }
        }
      }

      return builder.toString()
    }

  /**
   * Publish coordinate
   */
  fun publishCoordinate() {
    // Without a type there is no key for the listener, so nothing is published.
    if (type == null) return

    coordinate.let {
      // Only an explicit true stops here; the base null and a false both go on to projection.
      if (validateCoordinate(it) == true) return

      // The listener hears only about a non-null coordinate from the subclass.
      createProjCoordinate(type!!, it)?.apply {
        listener?.onCoordinateProjected(this)
      }
    }
  }

  // True when any direct CoordinateEditText child holds a non-whitespace character; nested views
  // are not searched and a null container gives false. A field holding '  ' counts as empty, while
  // ' 5' counts as text.
  fun hasNonBlankText(coordinatesView: ViewGroup?): Boolean {
    return coordinatesView?.let {
      it.children?.let {
        val isBlank = it.filter { coordinateEditText(it) }.any {
          ((it as CoordinateEditText).text?.let {
            it.length > 0 && !it.isBlank() //Blank means the text has whitespaces only
          } ?: false)
        }
        return isBlank
      } ?: false
    } ?: false
  }

  private fun coordinateEditText(it: View) = it is CoordinateEditText

  /**
   * A base coordinate validation, returning null here.
   * A result of true stops [publishCoordinate].
   * Hint: Override this coordinate validation method in child classes
   * if different scenarios expected
   */
  open fun validateCoordinate(coordinate: String): Boolean? {
    return null
  }

  // GONE also removes the error line from layout, so the row shrinks.
  fun clearError() {
    errorView?.text = ""
    errorView?.visibility = View.GONE
  }

  // Only CoordinateEditText children are cleared; labels, symbols and radio selections keep their
  // state.
  fun resetCoordinateViews() {

    coordinateViewFirst?.apply {
      for (i in 0 until childCount) {
        getChildAt(i)?.let {
          if (it is CoordinateEditText) {
            it.clearText()
          }
        }
      }
    }

    coordinateViewSecond?.apply {
      for (i in 0 until childCount) {
        getChildAt(i)?.let {
          if (it is CoordinateEditText) {
            it.clearText()
          }
        }
      }
    }

    coordinateViewThird?.apply {
      for (i in 0 until childCount) {
        getChildAt(i)?.let {
          if (it is CoordinateEditText) {
            it.clearText()
          }
        }
      }
    }
  }

  // Acts only when the requested type equals this row's type: it focuses the first
  // CoordinateEditText on the first line and paints the focused background. A null or different
  // type does nothing.
  open fun focusType(type: String?) {
    type?.takeIf { this.type == it }?.let {
      coordinateViewFirst?.let {
        it.children?.let {
          it.firstOrNull { it is CoordinateEditText }?.let {
            (it as CoordinateEditText).focusAndShowKeyboard()
          }
        }
      }

      updateBackground(true)
    }
  }

  /**
   * Dynamically add radio button group
   */
  fun getRadioGroup(directions: List<String>, defaultIndex: Int = 0): RadioGroup {
    // Buttons are added in list order with ids equal to their index, and only the one at
    // defaultIndex starts checked; with an index outside the list none is checked, and the
    // coordinate getter appends nothing for this group.
    val radioGroup = RadioGroup(context)
    radioGroup.orientation = RadioGroup.HORIZONTAL
    radioGroup.gravity = Gravity.CENTER_VERTICAL

    directions.forEachIndexed { index, it ->
      radioGroup.addView(createRadioButton(it, defaultIndex == index, index))
    }

    return radioGroup
  }

  // INVISIBLE still takes up layout space, unlike GONE, so a hidden label keeps the fields
  // aligned.
  fun getTextView(label: String, invisible: Boolean = false): TextView {
    return TextView(context).apply {
      text = label
      textSize = 16f
      setTypeface(null, Typeface.BOLD)

      visibility = if (invisible) {
        View.INVISIBLE
      } else {
        View.VISIBLE
      }
    }
  }

  // A single space keeps the spacer's height equal to a bold 16sp label; a new view per use.
  val spacerView: TextView
    get() = getTextView(" ")

  /** A symbol between fields (°, ', ",); [last] marks the one ending a line. */
  fun createSymbolView(text: String, last: Boolean = false): TextView = getTextView(text)

  fun createLabel(text: String): TextView = getTextView(text)

  // Uses the default index 0, so the first direction starts checked.
  fun createDirectionGroup(directions: List<String>): RadioGroup = getRadioGroup(directions)

  fun addViews(views: List<View>?, secondLineViews: List<View>? = null, thirdLineViews: List<View>? = null) =
    setCoordinatesViews(views, secondLineViews, thirdLineViews)

  // All three lines are hidden or shown together and the arrow icon is swapped to match; GONE
  // takes them out of layout, leaving the title and error line.
  fun setExpanded(expand: Boolean) {
    if (!expand) {
      coordinateViewFirst?.visibility = View.GONE
      coordinateViewSecond?.visibility = View.GONE
      coordinateViewThird?.visibility = View.GONE
      expandButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_up_16dp))
      expanded = false
    } else {
      coordinateViewFirst?.visibility = View.VISIBLE
      coordinateViewSecond?.visibility = View.VISIBLE
      coordinateViewThird?.visibility = View.VISIBLE
      expandButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_down_16dp))
      expanded = true
    }
  }

  fun setCoordinatesViews(views: List<View>?, secondLineViews: List<View>? = null, thirdLineViews: List<View>? = null) {
    // With no first-line views nothing is added, not even the second or third line views passed
    // in.
    if (views.isNullOrEmpty()) return

    views.forEach {
      coordinateViewFirst?.addView(it)
    }

    secondLineViews?.forEach {
      coordinateViewSecond?.addView(it)
    }

    thirdLineViews?.forEach {
      coordinateViewThird?.addView(it)
    }
  }

  // Disabling is reported as still enabled while any field holds text, and the error is kept; only
  // an empty row clears its error and reports false. Enabling always reports true.
  override fun onEnableChanged(enable: Boolean) {
    if (type == null) return

    if (!enable) {

      if (!enable && hasCoordinateText()) {
        listener?.onCoordinateEnabled(type!!, true)
        return
      }

      clearError()
      listener?.onCoordinateEnabled(type!!, false)
    } else {
      listener?.onCoordinateEnabled(type!!, true)
    }
  }

  // On focus loss a row with text reports onTypeUnfocused and keeps its background, while an empty
  // row only returns to the idle colour without notifying. Gaining focus notifies onTypeFocused
  // and leaves the background unchanged here.
  override fun onFocusChanged(hasFocus: Boolean) {
    with(hasCoordinateText()) {
      if (!hasFocus) {
        if (this@with) {
          if (type == null) return

          listener?.onTypeUnfocused(type!!)
        } else {
          updateBackground(false)
        }
      } else {
        if (type == null) return
        listener?.onTypeFocused(type!!)
      }
    }
  }

  /**
   * Move focus next
   */
  fun moveFocusToNext() {
    // Moves from the first line to the second or from the second to the third; from the third
    // line, or with neither line focused, nothing happens.
    with(coordinateViewFirst) {
      if (this != null && hasFocus()) {
        coordinateViewSecond?.requestFocus()

        return
      }
    }


    with(coordinateViewSecond) {
      if (this != null && hasFocus()) {
        coordinateViewThird?.requestFocus()

        return
      }
    }
  }

  // Stops at the first line found with text.
  fun hasCoordinateText(): Boolean {
    return hasNonBlankText(coordinateViewFirst)
        || hasNonBlankText(coordinateViewSecond)
        || hasNonBlankText(coordinateViewThird)
  }

  // The view id is the index given by getRadioGroup, which is what the group's
  // checkedRadioButtonId returns and the coordinate getter looks up inside that group.
  fun createRadioButton(direction: String, checked: Boolean, viewId: Int): RadioButton {
    return RadioButton(context).apply {
      text = direction
      isChecked = checked
      id = viewId
      textSize = 16f
      setTypeface(null, Typeface.BOLD)
    }
  }

  // The darker gray marks the focused row, the lighter gray the idle one.
  fun updateBackground(hasFocus: Boolean) {
    rootContainer?.setBackgroundColor(ContextCompat.getColor(context, if (hasFocus) R.color.oa_gray_d7 else R.color.oa_gray_f3))
  }

  // Stays visible until clearError or resetView hides it again.
  fun showError(message: String) {
    errorView?.text = message
    errorView?.visibility = View.VISIBLE
  }

  // A null type leaves the row untouched; otherwise fields, error and background all return to
  // their empty state.
  fun resetView(type: String?) {
    if (type != null) {
      resetCoordinateViews()
      clearError()
      updateBackground(false)
    }
  }

  fun setConversionListener(listener: ConversionListener) {
    this.listener = listener
  }

  interface ConversionListener {

    fun onCoordinateW3W(coordinateW3W: String)

    fun onCoordinateProjected(projCoordinate: Coordinate)

    fun onCoordinateEnabled(type: String, enable: Boolean)

    fun onTypeFocused(focusedType: String)

    fun onTypeUnfocused(unFocusedType: String)
  }

  companion object {
    /**
     * Both handlers ignore the clicked view and invert the row's expanded state.
     */
    private fun onExpandClick(view: CoordinateEntryRow, click: View) {
      view.setExpanded(!view.expanded)
    }

    private fun onTitleClick(view: CoordinateEntryRow, click: View) {
      view.setExpanded(!view.expanded)
    }
  }
}
