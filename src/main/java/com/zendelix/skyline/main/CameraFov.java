package com.zendelix.skyline.main;

/** Horizontal and vertical field of view of a camera, in degrees. */
public final class CameraFov {
    public final double horizontal;
    public final double vertical;

    public CameraFov(double horizontal, double vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
