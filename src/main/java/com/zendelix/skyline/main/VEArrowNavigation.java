/*
 * Computes up to ARROWS ground arrows for the navigation. Each entry point builds a path of
 * locations: the route points from targetIndex to the end, or the single target. arrowsAlong walks
 * that path from the user and drops a stop every ARROW_SPACING meters. Each arrow pairs a stop
 * with the next stop, or with the end of the path, and gives both scene coordinates relative to
 * the user. Missing input returns null.
 */
package com.zendelix.skyline.main;

import android.location.Location;

import com.zendelix.skyline.main.opengl.Arrow;

import org.rajawali3d.math.vector.Vector3;

import java.util.ArrayList;
import java.util.List;

import app.geodata.Group;
import app.geodata.Point2;

/**
 * Arrows on the ground ahead of the user that show the way: along the route from the target
 * point on, or straight to a single target. Each arrow stands ARROW_SPACING meters further and
 * points at the next one.
 */
public final class VEArrowNavigation {
    private static final int ARROWS = 4;
    private static final double ARROW_SPACING = 4;
    private static final double EYE_HEIGHT = 1.8;

    private VEArrowNavigation() {
    }

    public static ArrayList<Arrow.ArrowData> calculateArrowsForRoute(Location user, int targetIndex, Group route) {
        List<Point2> points = route.getChildren();
        if (user == null || points == null || targetIndex >= points.size())
            return null;
        ArrayList<Location> path = new ArrayList<>();
        for (int i = targetIndex; i < points.size(); i++)
            path.add(points.get(i).getLocation());
        return arrowsAlong(user, path);
    }

    public static ArrayList<Arrow.ArrowData> calculateArrowsForTarget(Location user, Location target) {
        if (user == null || target == null)
            return null;
        ArrayList<Location> path = new ArrayList<>();
        path.add(target);
        return arrowsAlong(user, path);
    }

    private static ArrayList<Arrow.ArrowData> arrowsAlong(Location user, List<Location> path) {
        ArrayList<Location> stops = new ArrayList<>();
        Location from = user;
        int next = 0;
        double left = ARROW_SPACING;
        // Collects up to ARROWS + 1 stops, so the last drawn arrow can point at the stop after it.
        while (stops.size() <= ARROWS && next < path.size()) {
            Location to = path.get(next);
            double d = from.distanceTo(to);
            // A segment shorter than the spacing still left is used up, and the remainder carries
            // on from its end point. For example, with 4 m left and a 1.5 m segment, 2.5 m remain.
            // Because left stays positive, a zero-length segment always takes this branch, so the
            // division below never divides by zero.
            if (d < left) {
                left -= d;
                from = to;
                next++;
                continue;
            }
            Location stop = new Location("arrow");
            // Interpolates latitude and longitude linearly. For example, with 2.5 m left on a 10 m
            // segment, f is 0.25 and the stop lies a quarter of the way along.
            double f = left / d;
            stop.setLatitude(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f);
            stop.setLongitude(from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f);
            stops.add(stop);
            from = stop;
            left = ARROW_SPACING;
        }
        // If the whole path is shorter than ARROW_SPACING, one arrow is placed at the end of the
        // path.
        if (stops.isEmpty() && !path.isEmpty())
            stops.add(path.get(path.size() - 1));
        ArrayList<Arrow.ArrowData> arrows = new ArrayList<>();
        for (int i = 0; i < Math.min(ARROWS, stops.size()); i++) {
            Location position = stops.get(i);
            // The last arrow points at the end of the path. When the stop is that end point,
            // position and target are the same.
            Location target = i + 1 < stops.size() ? stops.get(i + 1) : path.get(path.size() - 1);
            arrows.add(new Arrow.ArrowData(position, scene(user, position), target, scene(user, target)));
        }
        return arrows;
    }

    /** Scene position of a point on the ground, the camera being EYE_HEIGHT above it at the origin. */
    private static Vector3 scene(Location user, Location point) {
        return VESphericalMaths.getSpherical(user, point, EYE_HEIGHT, 0);
    }
}
