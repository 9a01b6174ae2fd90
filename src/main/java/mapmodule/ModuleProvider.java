/*
 * Supplies the HTTP request implementation and the native library loader factory.
 */
package mapmodule;

import com.mapbox.mapboxsdk.http.HttpRequest;

public interface ModuleProvider {

    HttpRequest getHttpRequest();

    LoaderFactory getLoaderFactory();
}
