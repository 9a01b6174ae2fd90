/*
 * Edits an object's expositions and shows the detail blocks chosen by the caller. newInstance
 * stores enum ordinals for both in the arguments, and only for tours. onCreateView maps them back
 * by index, with saved state overriding the expositions from the arguments. onExpositionsChanged
 * keeps the current selection in the field so onSaveInstanceState can write it out.
 */
package app.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.ui.fragments.Logger2 as Logger
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.EditExpositionView
import kotlin.jvm.JvmStatic

/**
 * Fragment for editing the details of an ooi, i.e. exposition, risk potential and belay.
 *
 */
class EditDetailsFragment : MapContainerFragment(), EditExpositionView.ExpositionsListener {

  private var editView: EditExpositionView? = null

  /**
   * Latest selection, null when neither the arguments nor the saved state held any; it is saved as
   * ordinals.
   */
  private var expositions: HashSet<Exposition>? = null

  @BaseFragment.Delegation
  private var listener: ExpositionListener? = null

  interface ExpositionListener {

    fun onExpositionsSelected(expositions: Set<Exposition>)
  }

  /**
   * Forwards the selection, then stores a HashSet copy, which is the value onSaveInstanceState
   * writes out.
   */
  override fun onExpositionsChanged(expositions: Set<Exposition>) {
    listener?.onExpositionsSelected(expositions)
    this.expositions = expositions.toHashSet()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val binding = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)
    val toolbar = binding.findView<Toolbar>(R.id.toolbar)
    setupToolbarWithClickHandler(toolbar, false)
    editView = binding.findView(R.id.edit_details_exposition)
    editView?.addListener(this)

    // saved state takes precedence over the arguments, even when it holds no expositions
    expositions = if (savedInstanceState != null) {
      // Ordinals index into Exposition.values(), so reordering the enum between save and restore
      // changes which expositions come back.
      savedInstanceState.getIntArray(KEY_EXPOSITION)?.map { Exposition.values()[it] }?.toHashSet()
    } else {
      arguments?.getIntArray(KEY_EXPOSITION)?.map { Exposition.values()[it] }?.toHashSet()
    }
    // Edit-view ordinals come only from the arguments, which the framework keeps across
    // recreation; non-tours carry none, so no block is switched to visible.
    arguments?.getIntArray(KEY_EDIT_VIEWS)?.map { ResolvableView.values()[it] }?.forEach {
      when (it) {
        ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> binding.findView<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE
        ResolvableView.BELAY_BLOCK_EDIT -> binding.findView<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE
        else -> Logger.log(EditDetailsFragment::class.java.name, "Current Block not supported: ${it.mRawValue}")
      }
    }
    expositions?.let{ editView?.setExpositions(it, true) }

    return binding.view.also {
      markInsetsDirty(it)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // A null selection stores a null array, which restores as null expositions rather than an
    // empty set.
    outState.putIntArray(KEY_EXPOSITION, expositions?.map{ it.ordinal }?.toIntArray())
  }

  companion object {

    @JvmStatic
    fun newInstance(ooi: OoiDetailed, resolvableViews:List<ResolvableView>): EditDetailsFragment {
      val args = Bundle()
      args.putInt("module_title_id", R.string.details)
      args.putString("ooi_id", ooi.id)
      if(ooi.type == OoiType.TOUR) {
        // A tour that is not a Tour instance, or that has no exposition, stores a null array.
        args.putIntArray(KEY_EXPOSITION, (ooi as? Tour)?.let { it.exposition?.map { exposition -> exposition.ordinal}?.toIntArray()})
        args.putIntArray(KEY_EDIT_VIEWS, resolvableViews.map { resolvableView -> resolvableView.ordinal }.toIntArray())
      }
      val fragment = EditDetailsFragment()
      fragment.arguments = args
      return fragment
    }

    private const val KEY_EXPOSITION = "exposition"
    private const val KEY_EDIT_VIEWS = "resolvable_views"
  }
}
