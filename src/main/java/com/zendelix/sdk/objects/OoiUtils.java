package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

/**
 * Image list edits shared by the OOI builders. A null list is left alone.
 */
public class OoiUtils {

    /**
     * Adds the image at the end; an equal image already in the list is replaced in place only if
     * replace is set, otherwise it stays where it is.
     */
    public static void addImage(List<Image> images, Image image, boolean replace) {
        if (images == null) {
            return;
        }
        int index = images.indexOf(image);
        if (index == -1) {
            images.add(image);
        } else if (replace) {
            images.set(index, image);
        }
    }

    public static void removeImage(List<Image> images, Image image) {
        if (images != null) {
            images.remove(image);
        }
    }
}
