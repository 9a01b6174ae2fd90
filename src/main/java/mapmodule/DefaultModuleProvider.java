/*
 * Supplies the default module parts: a new HTTP request implementation and a new default loader
 * factory, both created afresh on every call.
 */
package mapmodule;

import com.mapbox.mapboxsdk.http.HttpRequest;
import com.mapbox.mapboxsdk.module.http.HttpRequestImpl;
import nativeloader.DefaultLoaderFactory;

public class DefaultModuleProvider implements ModuleProvider {

    public DefaultModuleProvider() {
    }

    @Override
    public HttpRequest getHttpRequest() {
            return new HttpRequestImpl();
    }

    @Override
    public LoaderFactory getLoaderFactory() {
            return new DefaultLoaderFactory();
    }
}
