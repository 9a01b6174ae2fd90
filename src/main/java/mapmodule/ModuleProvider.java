package mapmodule;

import httpbase.HttpRequestHandler;

/**
 * Supplies the HTTP request handler and the native loader factory.
 */
public interface ModuleProvider {

    HttpRequestHandler getCoreFactory();

    LoaderFactory getLoaderFactory();
}
