/*
 * Color picker that works on its Rajawali base class by reflection. The constructor grabs the
 * base's object lookup list, initialize swaps the base picker material for a BillboardMaterial,
 * and unregisterObject nulls entries in that shared list. The reflection looks one level above the
 * runtime class, which is the base picker only for instances of this exact class.
 */
package com.zendelix.skyline.main.opengl;

import com.zendelix.skyline.main.opengl.labels.BillboardMaterial;

import java.lang.reflect.Field;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.ObjectColorPicker;

// reaches the private fields of the color picker base class via reflection
public class FixedObjectColorPicker extends ObjectColorPicker {

    private Renderer renderer;

    protected int index;
    protected Material mMaterial;
    protected List<?> mObjects;

    public FixedObjectColorPicker(Renderer renderer) {
        super(renderer);

        this.renderer = renderer;

        try {
            Class<?> PickerClass = this.getClass().getSuperclass();
            Field objectsField = PickerClass.getDeclaredField("mObjectLookup");
            objectsField.setAccessible(true);
            // If the field lookup fails, the error is only printed and mObjects stays null.
            mObjects = (List) objectsField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        try {
            Class<?> PickerClass = this.getClass().getSuperclass();
            Field materialField = PickerClass.getDeclaredField("mPickerMaterial");
            materialField.setAccessible(true);
            mMaterial = (Material) materialField.get(this);
            // The old material is removed from the manager before the replacement is built; the
            // new one is then written back into the base field and added, so the manager drops the
            // old material and holds the new one.
            MaterialManager.getInstance().removeMaterial(mMaterial);
            mMaterial = new BillboardMaterial(renderer, null);
            materialField.set(this, mMaterial);
            MaterialManager.getInstance().addMaterial(mMaterial);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterObject(Object3D object) {
        if (mObjects.contains(object)) {
            // Null the entry instead of removing it so the other indices stay unchanged.
            mObjects.set(mObjects.indexOf(object), null);
        }
    }

}
