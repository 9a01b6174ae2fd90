/*
 * Edits a set of compass exposition directions through eight check boxes and mirrors each choice
 * on an embedded ExpositionView, reporting the whole selection to registered listeners. A user
 * click on a box runs its handler, which calls updateExposition. That method toggles the matching
 * image, adds or removes the direction in selectedExpositions and hands that same set to each
 * listener. setExposition writes the image and the set itself and then checks the box, so the box
 * handler repeats that work and does the notifying. The constructor inflates the layout and wires
 * the boxes, so the fields are filled before any public call.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Exposition

class EditExpositionView : CoordinatorLayout {

    interface ExpositionsListener {
        /**
         * Receives the view's own selectedExpositions set rather than a copy, so a listener that
         * keeps it also sees every later change.
         */
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }

    private var expositionView: ExpositionView? = null

    private var northCheckBox: CheckBox? = null
    private var northEastCheckBox: CheckBox? = null
    private var eastCheckBox: CheckBox? = null
    private var southEastCheckBox: CheckBox? = null
    private var southCheckBox: CheckBox? = null
    private var southWestCheckBox: CheckBox? = null
    private var westCheckBox: CheckBox? = null
    private var northWestCheckBox: CheckBox? = null

    /**
     * Being a hash set, adding a direction that is already selected leaves it unchanged, and
     * removing an unselected one does nothing.
     */
    private val selectedExpositions: HashSet<Exposition> = HashSet()

    /**
     * A listener added twice is held twice and is called twice for each change.
     */
    private val listeners: ArrayList<ExpositionsListener> = ArrayList()

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates into this view as parent, so the findViewById calls below search the inflated
        // children.
        inflate(context, R.layout.view_edit_exposition, this)

        // The id suffixes are degrees clockwise from north, so 0 is north, 90 east, 180 south and
        // 315 north-west.
        this.northCheckBox     = findViewById(R.id.check_box_0)
        this.northEastCheckBox = findViewById(R.id.check_box_45)
        this.eastCheckBox      = findViewById(R.id.check_box_90)
        this.southEastCheckBox = findViewById(R.id.check_box_135)
        this.southCheckBox     = findViewById(R.id.check_box_180)
        this.southWestCheckBox = findViewById(R.id.check_box_225)
        this.westCheckBox      = findViewById(R.id.check_box_270)
        this.northWestCheckBox = findViewById(R.id.check_box_315)

        // Each box forwards to a handler bound to its own direction, and the button argument is
        // not used.
        this.northCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onNorthCheckedChanged(buttonView, isChecked)
        }

        this.northEastCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onNorthEastCheckedChanged(buttonView, isChecked)
        }

        this.eastCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onEastCheckedChanged(buttonView, isChecked)
        }

        this.southEastCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onSouthEastCheckedChanged(buttonView, isChecked)
        }

        this.southCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onSouthCheckedChanged(buttonView, isChecked)
        }

        this.southWestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onSouthWestCheckedChanged(buttonView, isChecked)
        }

        this.westCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onWestCheckedChanged(buttonView, isChecked)
        }

        this.northWestCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.onNorthWestCheckedChanged(buttonView, isChecked)
        }

        // Every use of this field is a safe call, so a layout without this id only loses the image
        // mirroring.
        this.expositionView = findViewById(R.id.exposition_view)
    }

    private fun onNorthCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.NORTH, isChecked)
    }

    private fun onNorthEastCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.NORTH_EAST, isChecked)
    }

    private fun onEastCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.EAST, isChecked)
    }

    private fun onSouthEastCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.SOUTH_EAST, isChecked)
    }

    private fun onSouthCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.SOUTH, isChecked)
    }

    private fun onSouthWestCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.SOUTH_WEST, isChecked)
    }

    private fun onWestCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.WEST, isChecked)
    }

    private fun onNorthWestCheckedChanged(
        buttonView: CompoundButton,
        isChecked:  Boolean
    ) {
        this.updateExposition(Exposition.NORTH_WEST, isChecked)
    }

    fun addListener(newListener: ExpositionsListener) {
        this.listeners.add(newListener)
    }

    fun setExposition(exposition: Exposition, active: Boolean) {
        this.expositionView?.setExpositionVisible(exposition, active)

        when (active) {
            true  -> this.selectedExpositions.add(exposition)
            false -> this.selectedExpositions.remove(exposition)
        }

        // Checking a box also triggers its listener, which notifies the listeners.
        when (exposition) {
            // A CompoundButton calls its listener only when the checked state actually changes.
            // Setting a box to the state it already has updates the image and set but notifies no
            // listener.
            Exposition.NORTH      -> this.northCheckBox?.isChecked     = active
            Exposition.NORTH_EAST -> this.northEastCheckBox?.isChecked = active
            Exposition.EAST       -> this.eastCheckBox?.isChecked      = active
            Exposition.SOUTH_EAST -> this.southEastCheckBox?.isChecked = active
            Exposition.SOUTH      -> this.southCheckBox?.isChecked     = active
            Exposition.SOUTH_WEST -> this.southWestCheckBox?.isChecked = active
            Exposition.WEST       -> this.westCheckBox?.isChecked      = active
            Exposition.NORTH_WEST -> this.northWestCheckBox?.isChecked = active
        }
    }

    /**
     * Listeners are called once per direction whose box actually changes. For example, activating
     * {NORTH, EAST} with both unchecked gives two calls, first with {NORTH} and then with {NORTH,
     * EAST}.
     */
    fun setExpositions(expositions: Set<Exposition>, active: Boolean) {
        expositions.forEach { exposition: Exposition ->
            this.setExposition(exposition, active)
        }
    }

    private fun updateExposition(exposition: Exposition, newState: Boolean) {
        this.expositionView?.setExpositionVisible(exposition, newState)

        when (newState) {
            true  -> this.selectedExpositions.add(exposition)
            false -> this.selectedExpositions.remove(exposition)
        }

        // Listeners are called in the order they were added, after the set already holds the new
        // state.
        this.listeners.forEach { listener: ExpositionsListener ->
            listener.onExpositionsChanged(selectedExpositions)
        }
    }

}
