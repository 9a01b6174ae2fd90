package app.ui;

import java.util.List;

public final class SingletonLists {

    /**
     * Returns an unmodifiable list holding the given object.
     *
     * @param object the object to bind into the list, must not be null
     * @return the unmodifiable list with the given object inside of it.
     */
    public static List singletonList(Object object) {
        // Throws NullPointerException for a null object, since every element is checked.
        return ImmutableLists.copyToUnmodifiableList(new Object[]{object});
    }

}
