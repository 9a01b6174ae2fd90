/*
 * Callback interface through which listeners receive a changed BuilderAccessMarker instance.
 */
package app.events;

public interface OptionsListener {
    void onOptionsChanged(BuilderAccessMarker options);
}
