/*
 * Passes each request down the chain with an added Origin header naming a fixed host;
 * HttpClientInjector registers it as the catch-all provider.
 */
package app.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OriginHeaderProvider implements HttpClientInjector.ResponseProvider {

  @Override
  public Response respond(Request request, Interceptor.Chain chain) throws IOException {
    return chain.proceed(request.newBuilder().addHeader("Origin", "mapvendor.example").build());
  }

}
