package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {

    /**
     * Returns an immutable list containing elements of array.
     *
     * @param array the elements
     * @return a List containing the elements of the given array
     */
    public static List copyToUnmodifiableList(Object[] array) {
        // Copies into a new list so later changes to the array do not show through the returned
        // view.
        ArrayList list = new ArrayList(array.length);
        for (Object element : array) {
            // Rejects null elements before any list is returned, so a partial list is never
            // exposed.
            Objects.requireNonNull(element);
            list.add(element);
        }
        return Collections.unmodifiableList(list);
    }

}
