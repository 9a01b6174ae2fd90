package app.cymevan

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import app.display.DimensionUtils
import app.live.UserMapConfigViewModel
import app.shell.MapSnapshotBitmapLoader

/** Grid of the user's private zones: map preview with radius, title and a delete button. */
class PaywallExperiment(private val activity: Activity) : RecyclerView.Adapter<PaywallExperiment.ZoneHolder>() {

    private var items: List<PrivateZone> = emptyList()
    private var onDelete: ((Int) -> Unit)? = null
    private val margin = DimensionUtils.dpToPixelSize(activity, 4f)
    private val size = calculateItemSize(activity, margin)

    fun spanCount(): Int = size[0]

    fun setOnDeleteListener(listener: (Int) -> Unit) { onDelete = listener }

    fun setItems(zones: List<PrivateZone>) {
        items = zones
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneHolder {
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val delete = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_trash_can_white_24dp)
            setBackgroundResource(0)
        }
        val frame = FrameLayout(activity).apply {
            addView(image, FrameLayout.LayoutParams(size[1], size[2]))
            addView(delete, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        }
        val title = TextView(activity).apply { setPadding(margin, margin, margin, margin) }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.MarginLayoutParams(size[1], -2).apply { setMargins(margin, margin, margin, margin) }
            addView(frame)
            addView(title)
        }
        return ZoneHolder(root, image, title, delete)
    }

    override fun onBindViewHolder(holder: ZoneHolder, position: Int) {
        val zone = items[position]
        holder.title.text = zone.title
        holder.delete.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onDelete?.invoke(it) } }
        Glide.with(activity).clear(holder.image)
        holder.image.setImageResource(R.drawable.ic_image_24dp)
        val distance = zone.distance ?: return
        val config = UserMapConfigViewModel.getInstance(activity.application).value?.configFor(activity) ?: return
        val p1 = zone.point.destinationPoint(distance * 1.1, 0.0).destinationPoint(distance * 1.1, 270.0)
        val p2 = zone.point.destinationPoint(distance * 1.1, 90.0).destinationPoint(distance * 1.1, 180.0)
        val bounds = LatLngBounds.from(p1.latitude, p2.longitude, p2.latitude, p1.longitude)
        val uri = MapSnapshotBitmapLoader.uriForSelectedMap(activity, config, bounds)
        OAGlide.with(activity).load(PluggableBitmapData.builder().uri(uri.toString()).build())
            .priority(Priority.LOW)
            .transform(MarkerRadiusTransformation(activity, bounds, distance.toFloat()))
            .placeholder(R.drawable.ic_image_24dp)
            .into(holder.image)
    }

    class ZoneHolder(root: LinearLayout, val image: ImageView, val title: TextView, val delete: ImageButton) :
        RecyclerView.ViewHolder(root)

    companion object {
        /** Span count, item width and map height (2:1) for the screen, [margin] around each item. */
        @JvmStatic
        fun calculateItemSize(activity: Activity, margin: Int): IntArray {
            val metrics = activity.resources.displayMetrics
            val span = maxOf(1, (metrics.widthPixels / metrics.density / 360f).toInt())
            val width = metrics.widthPixels / span - 2 * margin
            return intArrayOf(span, width, width / 2)
        }
    }
}
