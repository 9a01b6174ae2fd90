/*
 * Passes each request unchanged to the shared tile handler. It asks the handler to add an auth
 * token only when the URL's token query parameter is exactly the literal "{token}"; a missing or
 * real token leaves the flag false.
 */
package app.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements HttpClientInjector.ResponseProvider {

    public static final String tileUrlPattern = "^.*" + "/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)" + ".*$";

    public final TileRequestHandler helper;

    public TokenInterceptor(TileRequestHandler helper) {
        this.helper = helper;
    }

    @Override
    public Response respond(Request request, Interceptor.Chain chain) throws IOException {
        final HttpUrl url = request.url();
        boolean isAddAuthToken = "{token}".equals(url.queryParameter("token"));

        return helper.handleTileRequest(request, chain, isAddAuthToken);
    }
}
