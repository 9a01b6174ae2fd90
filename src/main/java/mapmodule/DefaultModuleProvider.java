package mapmodule;

import httpbase.HttpRequestHandler;
import httpimpl.DefaultHttpRequestHandler;
import nativeloader.DefaultLoaderFactory;

/**
 * Every getter builds a fresh instance on each call; nothing is cached.
 */
public class DefaultModuleProvider implements ModuleProvider {

    public DefaultModuleProvider() {
    }

    @Override
    public HttpRequestHandler getCoreFactory() {
            return new DefaultHttpRequestHandler();
    }

    @Override
    public LoaderFactory getLoaderFactory() {
            return new DefaultLoaderFactory();
    }
}
