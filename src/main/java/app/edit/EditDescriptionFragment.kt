/*
 * Shows ten edit fields for an object's texts, prefilled from fragment arguments keyed by
 * FacilityTextKey names, and reports each edit to the listener along with its key. The companion
 * builds those arguments either from a Texts object or from a ready map, dropping null texts.
 * onCreateView reads them back under the same enum names, so those names are the contract between
 * the arguments and the view.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import kotlin.jvm.JvmStatic

/**
 * Fragment for editing texts, i.e. beschreibung short/long, directions
 *
 */
class EditDescriptionFragment : MapContainerFragment() {

  /**
   * While null, edits are dropped silently, because the watchers call it with a safe call.
   */
  @BaseFragment.Delegation
  private var listener: TextListener? = null

  interface TextListener {
    fun onTextChanged(key: FacilityTextKey, text: String)
  }

  /**
   * Binds one key to one watcher, and the listener is read at edit time, so a listener set after
   * the view is built still receives edits.
   */
  private fun createTextWatcher(f: FacilityTextKey): TextWatcher {
    return object : EditableListener() {
      override fun onTextEdited(editable: Editable) {
        listener?.onTextChanged(f, editable.toString())
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val binding = LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)
    val toolbar = binding.findView<Toolbar>(R.id.toolbar)
    setupToolbarWithClickHandler(toolbar, false)

    val short = binding.findEditText(R.id.edit_text_short)
    val description = binding.findEditText(R.id.edit_text_long)
    val route = binding.findEditText(R.id.edit_text_directions)
    val startingPoint = binding.findEditText(R.id.edit_text_starting_point)
    val destination = binding.findEditText(R.id.edit_text_destination)
    val conditions = binding.findEditText(R.id.edit_text_terms)
    val tips = binding.findEditText(R.id.edit_text_tip)
    val safetyGuidelines = binding.findEditText(R.id.edit_text_safety_guidelines)
    val requiredEquipment = binding.findEditText(R.id.edit_text_equipment)
    val additionalInformation = binding.findEditText(R.id.edit_text_additional_info)

    // A missing key yields null from getString, for example when buildTextValues dropped a null
    // text, so the helper gets null for that field.
    TextViewHelper.setTextIfUnfocused(short, arguments?.getString(FacilityTextKey.SHORT.name))
    TextViewHelper.setTextIfUnfocused(description, arguments?.getString(FacilityTextKey.LONG.name))
    TextViewHelper.setTextIfUnfocused(route, arguments?.getString(FacilityTextKey.DIRECTIONS.name))
    TextViewHelper.setTextIfUnfocused(startingPoint, arguments?.getString(FacilityTextKey.STARTING_POINT.name))
    TextViewHelper.setTextIfUnfocused(destination, arguments?.getString(FacilityTextKey.DESTINATION.name))
    TextViewHelper.setTextIfUnfocused(conditions, arguments?.getString(FacilityTextKey.TERMS.name))
    TextViewHelper.setTextIfUnfocused(tips, arguments?.getString(FacilityTextKey.TIP.name))
    TextViewHelper.setTextIfUnfocused(safetyGuidelines, arguments?.getString(FacilityTextKey.SAFETY_GUIDELINES.name))
    TextViewHelper.setTextIfUnfocused(requiredEquipment, arguments?.getString(FacilityTextKey.EQUIPMENT.name))
    TextViewHelper.setTextIfUnfocused(additionalInformation, arguments?.getString(FacilityTextKey.ADDITIONAL_INFO.name))

    // Watchers are attached after prefilling so the initial texts are not reported back as edits;
    // the safe calls skip fields that were not found in the layout.
    short?.addTextChangedListener(createTextWatcher(FacilityTextKey.SHORT))
    description?.addTextChangedListener(createTextWatcher(FacilityTextKey.LONG))
    route?.addTextChangedListener(createTextWatcher(FacilityTextKey.DIRECTIONS))
    startingPoint?.addTextChangedListener(createTextWatcher(FacilityTextKey.STARTING_POINT))
    destination?.addTextChangedListener(createTextWatcher(FacilityTextKey.DESTINATION))
    conditions?.addTextChangedListener(createTextWatcher(FacilityTextKey.TERMS))
    tips?.addTextChangedListener(createTextWatcher(FacilityTextKey.TIP))
    safetyGuidelines?.addTextChangedListener(createTextWatcher(FacilityTextKey.SAFETY_GUIDELINES))
    requiredEquipment?.addTextChangedListener(createTextWatcher(FacilityTextKey.EQUIPMENT))
    additionalInformation?.addTextChangedListener(createTextWatcher(FacilityTextKey.ADDITIONAL_INFO))

    return binding.view.also {
      markInsetsDirty(it)
    }

  }

  companion object {

    /**
     * The object's texts may be null, which yields arguments holding only the title.
     */
    @JvmStatic
    fun newInstanceFromOoi(ooi: OoiDetailed): EditDescriptionFragment {
      return newInstanceFromTexts(buildTextValues(ooi.texts))
    }

    @JvmStatic
    fun newInstanceFromTexts(textValues: Map<FacilityTextKey, String>): EditDescriptionFragment {
      val args = Bundle()
      args.putInt("module_title_id", R.string.description)
      textValues.forEach {
        args.putString(it.key.name, it.value)
      }
      val fragment = EditDescriptionFragment()
      fragment.arguments = args
      return fragment
    }

    /**
     * Returns an empty map for null texts; otherwise it copies all ten fields and keeps only the
     * non-null ones, so a Texts with short "A" and every other field null yields just SHORT to
     * "A".
     */
    fun buildTextValues(texts: Texts?): Map<FacilityTextKey, String> {
      val textValues = mutableMapOf<FacilityTextKey, String?>()

      texts?.let { text ->
        textValues[FacilityTextKey.SHORT] = text.short
        textValues[FacilityTextKey.LONG] = text.long
        textValues[FacilityTextKey.DIRECTIONS] = text.directions
        textValues[FacilityTextKey.STARTING_POINT] = text.startingPoint
        textValues[FacilityTextKey.DESTINATION] = text.destination
        textValues[FacilityTextKey.TERMS] = text.terms
        textValues[FacilityTextKey.TIP] = text.tip
        textValues[FacilityTextKey.SAFETY_GUIDELINES] = text.safetyGuidelines
        textValues[FacilityTextKey.EQUIPMENT] = text.equipment
        textValues[FacilityTextKey.ADDITIONAL_INFO] = text.additionalInformation
      }

      // The filter guarantees the non-null assertion cannot fail and narrows the value type to
      // String.
      return textValues.filter { it.value != null }.mapValues { it.value!! }
    }
  }

}
