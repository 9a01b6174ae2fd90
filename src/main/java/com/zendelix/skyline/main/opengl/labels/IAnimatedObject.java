/*
 * Lifecycle contract for scene objects: adding to a scene, animated entry and exit, removal, and
 * refreshing state and bitmap.
 */
package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.scene.Scene;

public interface IAnimatedObject {

    void addToScene(Scene scene);

    void animateIn();

    void animateOutAndRemove();

    void remove();

    void update();

    void updateBitmap();
}
