/*
 * Turns geographic bounds plus pixel padding into a camera position that shows the whole bounds.
 * getCameraPosition projects the bounds' corners through the map's current projection and derives
 * a scale factor from the free viewport space. It converts that factor into a clamped zoom level
 * and picks a center that leaves the custom padding around the bounds. The inputs are kept in
 * final fields, and the resulting position has zero tilt and zero bearing.
 */
package app.map;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.utils.MathUtils;

import com.mapbox.mapboxsdk.camera.CameraUpdate;

/**
 * Computes a {@link CameraPosition} that fits the given bounds into the map's viewport, respecting the given padding,
 * the map's content padding, its min and max zoom and an optional maximum zoom.
 */
public class BoundsCameraUpdate implements CameraUpdate {

    public final LatLngBounds bounds;
    public final RectF padding;
    public final Double maxZoom;

    public BoundsCameraUpdate(@NonNull final LatLngBounds bounds, @NonNull final int[] padding, @Nullable final Double maxZoom) {
        // The array is read as left, top, right, bottom and must hold at least four entries. The
        // int constructor below packs its arguments in that same order.
        this(bounds, new RectF(padding[0], padding[1], padding[2], padding[3]), maxZoom);
    }

    public BoundsCameraUpdate(@NonNull final LatLngBounds bounds, final int left, final int top, final int right, final int bottom, @Nullable final Double maxZoom) {
        this(bounds, new int[]{left, top, right, bottom}, maxZoom);
    }

    public BoundsCameraUpdate(@NonNull final LatLngBounds bounds, @NonNull final RectF padding, @Nullable final Double maxZoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public RectF getPadding() {
        return padding;
    }

    @Override
    public CameraPosition getCameraPosition(@NonNull MapboxMap mapboxMap) {
        final Projection projection = mapboxMap.getProjection();

        final UiSettings viewport = mapboxMap.getUiSettings();
        final int[] contentPadding = mapboxMap.getPadding();
        final RectF customPadding = getPadding();
        // Custom padding and the map's content padding are summed per side. This total limits the
        // usable viewport for the scale, while the center step below uses the custom padding
        // alone.
        final RectF insetPadding = new RectF(customPadding.left + contentPadding[0], customPadding.top + contentPadding[1], customPadding.right + contentPadding[2], customPadding.bottom + contentPadding[3]);

        // Get extremes of projected bounds, origin: bottom-left
        final PointF max = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
        final PointF min = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        final float height = viewport.getHeight();
        // Corners are projected with the current camera. Y is flipped as height minus y, so larger
        // values lie further up and the origin is bottom-left.
        for (final LatLng point : getBounds().toLatLngs()) {
            final PointF screenLoc = projection.toScreenLocation(point);
            min.x = Math.min(min.x, screenLoc.x);
            max.x = Math.max(max.x, screenLoc.x);
            min.y = Math.min(min.y, height - screenLoc.y);
            max.y = Math.max(max.y, height - screenLoc.y);
        }

        // Calculate projected bounds zoom
        final float projHeight = max.x - min.x;
        final float projWidth = max.y - min.y;
        // Each ratio is usable pixels divided by projected span, and the smaller one wins so that
        // both axes fit. Example: width 1000 with 100 of insets over a span of 300 gives 3.0;
        // height 800 with 100 of insets over a span of 350 gives 2.0; zoom becomes 2.0.
        final float latZoom = (viewport.getWidth() - insetPadding.left - insetPadding.right) / projHeight;
        final float lngZoom = (viewport.getHeight() - insetPadding.top - insetPadding.bottom) / projWidth;
        final float zoom = latZoom < lngZoom ? latZoom : lngZoom;

        // Calculate zoom level
        double newZoomLevel = MathUtils.clamp(projection.calculateZoom(zoom), mapboxMap.getMinZoomLevel(), mapboxMap.getMaxZoomLevel());

        // Respect max zoom
        final Double maxZoom = this.maxZoom;
        // A null or negative maxZoom leaves the clamped level unchanged; otherwise it caps the
        // level, for example 15.2 becomes 14 when maxZoom is 14.
        if (maxZoom != null && maxZoom >= 0) {
            newZoomLevel = Math.min(newZoomLevel, maxZoom);
        }

        // Calculate new map center from projected padding and bounds
        final PointF projectedTopRightWithPadding = new PointF(max.x + customPadding.right / zoom, max.y + customPadding.top / zoom);
        // Custom padding is divided by the scale factor to express it in current projected pixels,
        // which widens the box before its midpoint is taken. Example: max.x 600 with right padding
        // 40 at zoom 2 gives 620, and min.x 300 with left padding 20 gives 290, so the center x is
        // 455.
        final PointF projectedBottomLeftWithPadding = new PointF(min.x - customPadding.left / zoom, min.y - customPadding.bottom / zoom);
        final PointF projectedCenter = new PointF((projectedTopRightWithPadding.x + projectedBottomLeftWithPadding.x) / 2, (projectedTopRightWithPadding.y + projectedBottomLeftWithPadding.y) / 2);
        // Flips y back to the top-left screen origin that fromScreenLocation expects.
        projectedCenter.y = height - projectedCenter.y;

        LatLng target = projection.fromScreenLocation(projectedCenter);
        if (target == null) {
            // Fall back to the center of the bounds if no target could be computed
            target = getBounds().getCenter();
        }

        // Build the CameraPosition
        return new CameraPosition.Builder()
                .target(target)
                .zoom(newZoomLevel)
                .tilt(0)
                .bearing(0)
                .build();
    }
}
