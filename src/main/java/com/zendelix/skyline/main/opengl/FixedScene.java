/*
 * Extends the Rajawali scene so its child objects can be re-sorted: sortLabels queues a frame
 * task, and when the scene runs that task the children are copied, sorted farthest first with
 * label-specific ranking, and written back into the same list. The parent keeps its child list and
 * frame task queue private, so the constructor fetches both by reflection and the rest of the
 * class works on those shared references.
 */
package com.zendelix.skyline.main.opengl;

import com.zendelix.skyline.main.opengl.labels.Label3D;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.main.viewmodels.VERouteWaypointMarkerViewModel;

import app.geodata.Point2;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.renderer.AFrameTask;
import org.rajawali3d.scene.Scene;

public class FixedScene extends Scene {

    /**
     * The same list object the parent scene renders from, not a copy; sortLabelsTask reorders it
     * in place.
     */
    private List<Object3D> mChildren;

    private LinkedList<AFrameTask> mFrameTaskQueue = null;

    /**
     * Orders farther objects first. Waypoint labels sort after non-waypoint labels, and generic
     * points without details sort after detailed ones; other objects rank as detailed non-waypoint
     * labels. Ties fall back to distance.
     */
    private Comparator<Object> comparator = new Comparator<Object>() {

        // Measures distance to the origin, which is where RJRenderer.initScene places the camera.
        // The larger distance returns -1 and sorts first; for example, distances 10 and 4 give -1.
        private int compareByDistance(Object3D object1, Object3D object2) {
            double dist1 = object1.getPosition().distanceTo(0, 0, 0);
            double dist2 = object2.getPosition().distanceTo(0, 0, 0);

            if (dist1 > dist2) {
                return -1;
            } else if (dist1 < dist2) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object object1, Object object2) {

            // Reached when at least one side is a Label3D; the other side may be any Object3D, in
            // which case its model is null.
            if (object1 instanceof Label3D || object2 instanceof Label3D) {

                Label3D label1 = object1 instanceof Label3D ? (Label3D) object1 : null;
                Label3D label2 = object2 instanceof Label3D ? (Label3D) object2 : null;

                VEBaseMarkerViewModel vmodel1 = label1 != null ? label1.getModel() : null;
                VEBaseMarkerViewModel vmodel2 = label2 != null ? label2.getModel() : null;

                boolean poi1IsCertainlyPoi = false;
                boolean poi2IsCertainlyPoi = false;

                // Generic means the marker's item is a Point2 whose getDetails() is null; a null
                // model is never generic.
                boolean poi1IsGeneric = vmodel1 != null && vmodel1.object instanceof Point2 && vmodel1.object.getDetails() == null;
                poi1IsCertainlyPoi = poi1IsGeneric;

                boolean poi2IsGeneric = vmodel2 != null && vmodel2.object instanceof Point2 && vmodel2.object.getDetails() == null;
                poi2IsCertainlyPoi = poi2IsGeneric;

                // check special pois
                if (vmodel1 instanceof VERouteWaypointMarkerViewModel && !(vmodel2 instanceof VERouteWaypointMarkerViewModel)) {
                    return 1;
                }

                if (vmodel2 instanceof VERouteWaypointMarkerViewModel && !(vmodel1 instanceof VERouteWaypointMarkerViewModel)) {
                    return -1;
                }

                // Only reached when both sides or neither side is a waypoint label; the generic
                // test then decides before distance does.
                if (poi1IsCertainlyPoi && !poi2IsCertainlyPoi) {
                    return 1;

                } else if (poi2IsCertainlyPoi && !poi1IsCertainlyPoi) {
                    return -1;

                } else {

                    return compareByDistance((Object3D) object1, (Object3D) object2);
                }
            }

            return compareByDistance((Object3D) object1, (Object3D) object2);

        }
    };

    public FixedScene(Renderer renderer) {
        super(renderer);
        try {
            // The super class keeps these lists private, so they are read via reflection
            Class superClass = this.getClass().getSuperclass();
            // The names must match the parent's private fields exactly, or getDeclaredField
            // throws; the exception is only printed, and whichever field was not yet assigned
            // stays null.
            Field privateList = superClass.getDeclaredField("mFrameTaskQueue");
            privateList.setAccessible(true);
            mFrameTaskQueue = (LinkedList<AFrameTask>) privateList.get(this);

            Field privateList2 = superClass.getDeclaredField("mChildren");
            privateList2.setAccessible(true);
            mChildren = (List<Object3D>) privateList2.get(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean publicOfferTask(AFrameTask task) {
        // Locks the queue object itself, so this offer is serialized with any other code that
        // synchronizes on the same list.
        synchronized (mFrameTaskQueue) {
            return mFrameTaskQueue.offer(task);
        }
    }

    private void sortLabelsTask() {

        try {
            // Sorts a snapshot array and writes it back with set(), so the list keeps its size and
            // identity and only its order changes; any exception is printed and the frame goes on.
            Object[] objs = mChildren.toArray();

            Arrays.sort(objs, comparator);

            for (int i = 0; i < objs.length; i++) {
                mChildren.set(i, (Object3D) objs[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not sort right away; the sort happens when the scene next drains its frame task queue,
     * and each call queues one more sort.
     */
    public void sortLabels() {
        final FixedScene scene = this;
        AFrameTask task = new AFrameTask() {
            @Override
            protected void doTask() {
                scene.sortLabelsTask();
            }
        };
        publicOfferTask(task);
    }
}
