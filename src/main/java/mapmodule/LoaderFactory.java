/*
 * Factory contract that creates a MapLibraryLoader instance when asked.
 */
package mapmodule;

public interface LoaderFactory {

    MapLibraryLoader createLoader();

}
