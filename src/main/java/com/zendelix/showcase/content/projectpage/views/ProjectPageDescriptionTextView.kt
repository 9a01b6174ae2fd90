/*
 * Fills a vertical layout with a project page's logo, title and description, hiding each part
 * whose data is missing and hiding the whole view when all three are hidden. bindProjectPage does
 * all the binding in one pass. The listener given to setListener receives the read-more click. It
 * is read when the click happens, so it may be set before or after binding.
 */
package com.zendelix.showcase.content.projectpage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.content.DescriptionTextView
import projectpage.ProjectPageAction
import projectpage.ProjectPageDescriptionView
import projectpage.ProjectPageListener
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory

class ProjectPageDescriptionTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), ProjectPageDescriptionView {

    /**
     * These are looked up in initViews, which runs from init, so they are set before any other
     * method can touch them.
     */
    private lateinit var imageLogo: ImageView
    private lateinit var textTitle: TextView
    private lateinit var descriptionTextView: DescriptionTextView

    private var listener: ProjectPageListener? = null

    init {
        initViews(context)
    }

    override fun setListener(listener: ProjectPageListener) {
        this.listener = listener
    }

    override fun bindProjectPage(
        oa: OAX, formatter: FormatterFactory, projectPage: ProjectPage
    ) {
        // A null logo takes the run branch and hides the image. Otherwise the largest image
        // variant is loaded with a cross-fade and the image is shown.
        projectPage.logo?.let {
            OAGlide
                .with(this)
                .load(OAImage.builder(projectPage.logo.id).max().build())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageLogo)
            imageLogo.visibility = VISIBLE
        } ?: run {
            imageLogo.visibility = GONE
        }

        if (projectPage.title != null) {
            textTitle.visibility = View.VISIBLE
            textTitle.text = projectPage.title
        } else {
            textTitle.visibility = View.GONE
        }

        val shortDescription = projectPage.texts?.short
        val longDescription = projectPage.texts?.long

        // The short text is used when setDescriptionHtml reports it was set, and the second
        // read-more flag is then true only if a long text also exists. Otherwise the long text is
        // tried with that flag false. If neither text is set, the description is hidden.
        if (TextViewHelper.setDescriptionHtml(descriptionTextView, shortDescription, true)) {
            descriptionTextView.visibility = VISIBLE
            descriptionTextView.configureReadMore(
                createDescriptionClickListener(), !longDescription.isNullOrEmpty(), false
            )
        } else if (TextViewHelper.setDescriptionHtml(descriptionTextView, longDescription, true)) {
            descriptionTextView.visibility = VISIBLE
            descriptionTextView.configureReadMore(createDescriptionClickListener(), false, false)
        } else {
            descriptionTextView.visibility = GONE
        }

        // Hide view if all sub views are hidden
        visibility =
            if (imageLogo.visibility == GONE && textTitle.visibility == GONE && descriptionTextView.visibility == GONE) {
                GONE
            } else {
                VISIBLE
            }
    }

    /**
     * Each call builds a new click listener. It reads the listener field only when clicked, so a
     * null field makes the click do nothing.
     */
    private fun createDescriptionClickListener(): OnClickListener = OnClickListener {
        listener?.onProjectPageAction(ProjectPageAction.OPEN_DESCRIPTION)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.project_page_description_text_view, this)

        orientation = VERTICAL

        imageLogo = findViewById(R.id.image_logo)
        textTitle = findViewById(R.id.text_title)
        descriptionTextView = findViewById(R.id.description_text_view)

        // The view stays hidden until bindProjectPage decides its visibility. In the layout editor
        // it stays visible so the preview still shows the content.
        if (!isInEditMode) {
            visibility = GONE
        }
    }
}
