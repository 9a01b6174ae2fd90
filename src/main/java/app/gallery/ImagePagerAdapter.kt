/*
 * Each page is an ImageView filled through OAGlide, bound to the fragment, with the image at its
 * largest size. Because getItemPosition returns POSITION_NONE, setImages makes the pager rebuild
 * every page for the new list. A tap flips one flag that all pages share, and the listener gets
 * the tapped image and the new state.
 */
package app.gallery

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Image

/** The pages of the image viewer: each image fills its page, and a tap on it toggles the viewer's bars. */
class ImagePagerAdapter(private val fragment: ImageViewerFragment) : PagerAdapter() {

    fun interface ToggleListener {
        fun onImageToggled(image: Image, toggled: Boolean)
    }

    private var images: List<Image> = emptyList()
    private var listener: ToggleListener? = null
    /**
     * Shared by all pages: a tap on one page sets it to true, and a later tap on another page sets
     * it back to false.
     */
    private var toggled = false
    var activePosition = 0

    fun setListener(listener: ToggleListener?) {
        this.listener = listener
    }

    fun setImages(images: List<Image>) {
        this.images = images
        notifyDataSetChanged()
    }

    fun getImage(position: Int): Image? = images.getOrNull(position)

    override fun getCount(): Int = images.size

    override fun getItemPosition(someObject: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * The object returned for a page is its view itself.
     */
    override fun isViewFromObject(view: View, someObject: Any): Boolean = view === someObject

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = images[position]
        val view = ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener {
                toggled = !toggled
                listener?.onImageToggled(image, toggled)
            }
        }
        OAGlide.with(fragment).load(OAImage.builder(image.id).max().build()).into(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
        container.removeView(someObject as View)
    }
}
