/*
 * Declares a single callback method that is handed an OoiAction as its result.
 */
package app.action2;

public interface DetailCallback {

    void onResult(OoiAction action);

}
