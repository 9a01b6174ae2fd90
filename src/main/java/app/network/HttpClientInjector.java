/*
 * Builds an OkHttp client whose single interceptor hands each request to the first registered
 * ResponseProvider whose regular expression matches the whole URL. It installs that client in the
 * map SDK through HttpRequestUtil. Providers sit in a LinkedHashMap, so the order of registration
 * is the order of matching. Requests matching the first pattern get an empty body, local style
 * URLs and tile hosts go to their handlers, and the final ".*$" entry adds an Origin header to the
 * rest. registerProviders must run to install the client and fill the table.
 */
package app.network;

import java.io.IOException;

import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.fragments.Logger2;

import okhttp3.Protocol;
import okhttp3.Dispatcher;

import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClientInjector {

  public interface ResponseProvider {
    Response respond(Request request, Interceptor.Chain chain) throws IOException;
  }

  private final Application application;
  private final Map<String, ResponseProvider> providers;

  public HttpClientInjector(Application application) {
    this.application = application;
    this.providers = new LinkedHashMap<>();
  }

  private void registerProvider(String urlRegex, ResponseProvider provider) {
    providers.put(urlRegex, provider);
  }

  private static Response emptyResponse(Request request, Interceptor.Chain chain) {
    return new Response.Builder()
        .protocol(Protocol.HTTP_1_1)
        .request(request)
        .message("OK")
        .code(200)
        .body(ResponseBody.create(MediaType.parse("application/octet-stream"), ""))
        .build();
  }

  /**
   * This dispatcher runs at most 20 requests at once, and every request passes through
   * interceptRequest.
   */
  private OkHttpClient createClient() {
    final Dispatcher dispatcher = new Dispatcher();
    dispatcher.setMaxRequests(20);
    return new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .dispatcher(dispatcher)
        .addInterceptor(chain -> HttpClientInjector.this.interceptRequest(chain))
        .build();
  }

  /**
   * The client is injected before the providers are registered, so a request arriving in between
   * matches nothing and goes out unchanged. The tile and token providers share one
   * TileRequestHandler and therefore its cached login token.
   */
  public void registerProviders() {
    injectClient(createClient());

    TileRequestHandler tileRequestHandler = new TileRequestHandler(application);

    registerProvider("^.*(Open%20Sans%20Regular%2cArial%20Unicode%20MS%20Regular).*$", new ResponseProvider() {
      @Override
      public Response respond(Request request, Interceptor.Chain chain) {
        return emptyResponse(request, chain);
      }
    });

    registerProvider("^(https://local.mapstyle.example).*$", new StyleRequestHandler(application));
    registerProvider("^(https?://tileserver).*$", new TileInterceptor(application, tileRequestHandler));
    registerProvider("^(https?://[a-zA-Z{}0-9]+.(mapvendor-static\\.example|mapvendor\\.example)).*$", new TileInterceptor(application, tileRequestHandler));
    registerProvider(TokenInterceptor.tileUrlPattern, new TokenInterceptor(tileRequestHandler));
    registerProvider(".*$", new OriginHeaderProvider());
  }

  /**
   * String.matches must match the full URL, which is why the patterns end in ".*$". The loop stops
   * at the first hit, so a broad pattern registered earlier would shadow later ones.
   */
  private Response interceptRequest(Interceptor.Chain chain) throws IOException {
    final Request request = chain.request();
    String url = request.url().toString();

    Logger2.debug("HttpClient injection", "incoming request: " + url);

    ResponseProvider provider = null;
    for (Map.Entry<String, ResponseProvider> entry : providers.entrySet()) {
      if (url.matches(entry.getKey())) {
        provider = entry.getValue();
        break;
      }
    }

    final Response response;
    if (provider != null) {
      Logger2.debug("HttpClient injection", "Request: " + url + " passing request to response provider");
      response = provider.respond(request, chain);
    } else {
      response = chain.proceed(request);
    }

    if (response.request() != null && response.request().url() != null) {
      // the final request url carries the api key and token, so the incoming url is logged
      Logger2.debug("HttpClient injection", "Request: " + url
        + ", headers: " + response.request().headers().toString()
        + ", Response: code=" + response.code());
    } else {
      Logger2.debug("HttpClient injection", "Request: " + url + ", headers: " + request.headers().toString()
        + ", Response: code=" + response.code());
    }

    return response;
  }

  private void injectClient(OkHttpClient client) {
    HttpRequestUtil.setOkHttpClient(client);
    Logger2.debug("HttpClient injection", "Injected");
  }

}
