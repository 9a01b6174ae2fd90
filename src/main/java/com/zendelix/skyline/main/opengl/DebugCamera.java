package com.zendelix.skyline.main.opengl;

import org.rajawali3d.cameras.Camera;

import sn.e_2;

public class DebugCamera extends Camera {

    /**
     * Exposes the camera's local orientation for debug display.
     */
    public e_2 getLocalRotation() {
        return mLocalOrientation;
    }
}
