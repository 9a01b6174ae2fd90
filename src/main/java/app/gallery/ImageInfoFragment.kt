/*
 * Bottom sheet that shows one Image: a toolbar with its title and author, a static map bound to
 * it, a horizontal gallery of related contents and a details button. create puts the image into
 * the arguments under "image". onCreate restores it into the lateinit field and throws if it is
 * absent, so onCreateView and onDetailsClicked can always read it. As a
 * SnippetListFragment.OnItemClickListener, it opens a clicked snippet through Navigator.
 */
package app.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.fragments.OoiDetailsFragment
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.StaticMapView
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AppBottomSheetFragment
import kotlin.jvm.JvmStatic

class ImageInfoFragment : AppBottomSheetFragment(), SnippetListFragment.OnItemClickListener {

    private lateinit var image: Image
    private var mapView: StaticMapView? = null
    private var detailsButton: StandardButton? = null

    /**
     * The list fragment that reported the click is passed to Navigator as the origin.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            BundleUtils.getImage(bundle, "image")?.let {
                image = it
                // This return leaves onCreate with image set. Execution only falls through to the
                // throw when there are no arguments or no image under "image".
                return
            }
        }

        // Failing here keeps the lateinit image from being read uninitialised later in
        // onCreateView.
        throw IllegalArgumentException("Must not be started without image argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_image_info_bottom_sheet_dialog, inflater, container)

        // Toolbar
        holder.findView<Toolbar>(R.id.toolbar)?.apply {
            // A null or blank title falls back to R.string.info. For example, a title of "  "
            // becomes the "info" string.
            title = image.title?.ifBlank { null } ?: getString(R.string.info)
            // A subtitle is set only when the author name is non-null. It is filled into the
            // snippet_author resource as its value.
            image.meta?.author?.name?.let { name ->
                subtitle = ResourceTextBuilder.createWithResource(
                    requireContext(), R.string.snippet_author
                ).withValue(name).text
            }
        }

        // Static MapView
        mapView = holder.findView(R.id.static_map_view)
        // If the layout lacks the map view this is skipped. The map gets a Glide request manager
        // tied to this fragment and a formatter that uses the user's units.
        mapView?.bind(
            OAX(requireContext()),
            OAGlide.with(this),
            FormatterFactory.createWithUnits(requireContext()),
            image
        )

        // Related contents
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            // The child fragment manager restores its fragments when the view or fragment is
            // recreated. Replacing only when the container is empty avoids stacking a second
            // related-contents gallery. The gallery queries all content types related to image.id.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_list,
                    SnippetGalleryFragment.newBuilder()
                        .setTitle(getString(R.string.relatedContent))
                        .setBackgroundColorResId(R.color.oa_gray_e7)
                        .setLargePadding(true)
                        .setDisplay(
                            SnippetListFragment.newBuilder()
                                .setMode(5)
                                .setOrientation(LinearLayoutManager.HORIZONTAL)
                                .setEmptyViewConfiguration(
                                    EmptyViewConfiguration.builder()
                                        .setText(getString(R.string.nothing_found_title))
                                        .build()
                                )
                                .setBackgroundColor(R.color.oa_gray_e7)
                                .setActionMenus()
                                .setRelatedQuery(
                                    RelatedQuery.builder()
                                        .id(image.id)
                                        .type(RelatedQuery.Type.ALL_CONTENTS)
                                        .build()
                                )
                        )
                        .build()
                )
                .commit()
        }

        // Buttons
        detailsButton = holder.findView(R.id.btn_details)
        // The function reference fits View.OnClickListener because onDetailsClicked takes a View.
        detailsButton?.setOnClickListener(::onDetailsClicked)

        return holder.view
    }

    private fun onDetailsClicked(v: View) {
        // The sheet is dismissed first. The hosting base activity then opens OoiDetailsFragment
        // for the same image, with null as the second argument.
        dismiss()
        ((baseActivity)).openFragmentWithTransitions(
            OoiDetailsFragment.newInstanceForSnippet(image), null
        )
    }

    companion object {

        @JvmStatic
        fun create(image: Image) = ImageInfoFragment()
            .apply {
                arguments = Bundle().apply {
                    // The key "image" must match the one onCreate reads with BundleUtils.getImage.
                    BundleUtils.put(this, "image", image)
                }
            }
    }
}
