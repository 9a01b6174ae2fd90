/*
 * Draws up to eight direction images, one for each compass exposition, inside a layout whose root
 * starts hidden. Images and the root are toggled separately. setExpositionVisible changes one
 * image, setExpositionsVisible can also show the root, and hideAll hides the root and every image.
 * An image made visible therefore stays unseen until something shows the root.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import app.extensions.orNullIfEmpty

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Exposition

class ExpositionView : CoordinatorLayout {

    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        initViews(context)
    }

    constructor(
        context: Context
    ) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_exposition, this)

        // The root starts GONE, so nothing is drawn until setExpositionsVisible makes it visible.
        visibility = View.GONE

        // The id suffixes are degrees clockwise from north, matching the Exposition constant on
        // each line.
        this.northImage     = findViewById(R.id.exposition_0)
        this.northEastImage = findViewById(R.id.exposition_45)
        this.eastImage      = findViewById(R.id.exposition_90)
        this.southEastImage = findViewById(R.id.exposition_135)
        this.southImage     = findViewById(R.id.exposition_180)
        this.southWestImage = findViewById(R.id.exposition_225)
        this.westImage      = findViewById(R.id.exposition_270)
        this.northWestImage = findViewById(R.id.exposition_315)
    }

    /**
     * Both the root and every image are hidden, so a later setExpositionVisible alone leaves the
     * view unseen.
     */
    fun hideAll() {
        this.visibility = View.GONE

        this.northImage?.visibility     = View.GONE
        this.northEastImage?.visibility = View.GONE
        this.eastImage?.visibility      = View.GONE
        this.southEastImage?.visibility = View.GONE
        this.southImage?.visibility     = View.GONE
        this.southWestImage?.visibility = View.GONE
        this.westImage?.visibility      = View.GONE
        this.northWestImage?.visibility = View.GONE
    }

    /**
     * Only the one image is touched and the root's visibility stays as it was. GONE rather than
     * INVISIBLE lets a hidden image give up its layout space.
     */
    fun setExpositionVisible(exposition: Exposition, active: Boolean) {
        val visibility = if (active) View.VISIBLE else View.GONE

        when (exposition) {
            Exposition.NORTH      -> this.northImage?.visibility     = visibility
            Exposition.NORTH_EAST -> this.northEastImage?.visibility = visibility
            Exposition.EAST       -> this.eastImage?.visibility      = visibility
            Exposition.SOUTH_EAST -> this.southEastImage?.visibility = visibility
            Exposition.SOUTH      -> this.southImage?.visibility     = visibility
            Exposition.SOUTH_WEST -> this.southWestImage?.visibility = visibility
            Exposition.WEST       -> this.westImage?.visibility      = visibility
            Exposition.NORTH_WEST -> this.northWestImage?.visibility = visibility
        }
    }

    fun setExpositionsVisible(expositions: Set<Exposition>, active: Boolean) {
        // This method only ever turns the root on, never off, even when active is false; hiding
        // the root takes hideAll.
        if (expositions.orNullIfEmpty() != null) {
            this.visibility = View.VISIBLE
        }

        expositions.forEach { exposition: Exposition ->
            this.setExpositionVisible(exposition, active)
        }
    }

}
