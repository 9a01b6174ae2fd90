/*
 * Camera that exposes its protected local orientation quaternion for debug display.
 */
package com.zendelix.skyline.main.opengl;

import org.rajawali3d.cameras.Camera;

import org.rajawali3d.math.Quaternion;

public class DebugCamera extends Camera {

    public Quaternion getLocalRotation() {
        return mLocalOrientation;
    }
}
