/*
 * Answers local map-style URLs with style JSON that MapConfig builds from the latest LocationFix
 * and a remote config. The constructor observes UserMapConfigViewModel for good, and onChanged
 * stores each non-null config and releases requests waiting for the first one. respond blocks its
 * OkHttp thread for up to 10 seconds waiting for that config, then for synchronous fetches through
 * oaxClient. Any step that yields nothing ends in a SocketTimeoutException, which SneakyThrows
 * lets escape undeclared, so the client sees a timeout.
 */
package app.network;

import android.app.Application;

import androidx.lifecycle.Observer;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.ApiCacheRequestDelegate;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;

import app.map2.MapConfig;
import app.map2.MapStyleFile;
import app.map2.LocationFix;

import app.live.UserMapConfigViewModel;

import app.ui.fragments.Logger2;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.Protocol;

public class StyleRequestHandler implements HttpClientInjector.ResponseProvider, Observer<LocationFix> {

  private final Application application;
  private final Object lock = new Object();
  private final OAX oaxClient;
  private LocationFix currentStyle;
  private CountDownLatch styleLatch;
  /**
   * Data URLs whose background refresh this handler has already started; it is synchronized
   * because respond can run on several OkHttp threads at once.
   */
  private final Set<String> refreshedUrls;

  public StyleRequestHandler(Application application) {
    this.application = application;
    this.oaxClient = new OAX(application);
    UserMapConfigViewModel viewModel = UserMapConfigViewModel.Companion.getInstance(application);
    viewModel.observeForever(this);
    this.refreshedUrls = Collections.synchronizedSet(new HashSet<>());
  }

  @Override
  public void onChanged(LocationFix config) {
    if (config == null) {
      return;
    }
    // Counting down and clearing the latch under lock releases every waiting request at once.
    // Later requests skip waiting because currentStyle is set, and it never goes back to null
    // because null configs are ignored.
    synchronized (lock) {
      this.currentStyle = config;
      if (styleLatch != null) {
        this.styleLatch.countDown();
        this.styleLatch = null;
      }
    }
  }

  @Override
  @SneakyThrows
  public Response respond(Request request, Interceptor.Chain chain) {
    Response response = null;

    String url = request.url().toString();
    Logger2.debug(StyleRequestHandler.class.getName(), "Creating/loading style for url " + url);

    CountDownLatch latch = null;
    LocationFix config;
    // All requests arriving before the first config share one latch. An interrupt or the 10-second
    // timeout just continues, and a config that is still null leads to the SocketTimeoutException
    // at the end.
    synchronized (lock) {
      if (currentStyle == null) {
        if (styleLatch == null) {
          styleLatch = new CountDownLatch(1);
        }
        latch = styleLatch;
      }
    }
    if (latch != null) {
      try {
        latch.await(10000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    config = currentStyle;
    if (config != null) {
      MapConfig mapConfig = MapConfig.fromLocalUrl(application, config, request.url().toString());
      if (mapConfig != null) {
        MapStyleFile styleLocation = mapConfig.getStyleLocation();
        if (styleLocation.createRequest(application) != null) {
          // The cache key is "style-" plus the style name plus ".json", e.g. "style-summer.json"
          // for the name "summer".
          Request dataRequest = ApiCacheRequestDelegate.injectApiCacheKey(
            styleLocation.createRequest(application),
            String.format(Locale.ENGLISH, "style-%s", styleLocation.getName().concat(".json")));
          ObjectNode remoteConfig =
            oaxClient.util().validatedJson(dataRequest,
              CachingOptions.builder()
                .policy(CachingOptions.Policy.USE_CACHED_VALUE)
                .build()).sync();
          String dataRequestUrl = dataRequest.url().toString();
          // A cached config is used at once, and its seven-day background update starts at most
          // once per data URL for the lifetime of this handler.
          if (remoteConfig != null
              && refreshedUrls.add(dataRequestUrl)) {
            // trigger async refresh call
            oaxClient.util().validatedJson(dataRequest,
                CachingOptions.builder()
                    .maxStale(7 * 86400) // seven days
                    .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                    .build()).async((ResultListener) null);
            refreshedUrls.add(dataRequestUrl);
          }
          if (remoteConfig == null) {
            // not in cache, request response
            remoteConfig =
              oaxClient.util().validatedJson(dataRequest,
                CachingOptions.builder()
                  .policy(CachingOptions.Policy.UPDATE).build()).sync();
          }
          // A missing parameter makes queryParameter return null, which equalsIgnoreCase rejects;
          // "TRUE" and "true" both turn the flag on.
          boolean offlineStyle = "true".equalsIgnoreCase(request.url().queryParameter("offlineStyle"));
          boolean darkStyle = "true".equalsIgnoreCase(request.url().queryParameter("darkStyle"));
          byte[] jsonStyle = mapConfig.toJsonBytes(application, remoteConfig, offlineStyle, darkStyle);
          if (jsonStyle != null) {
            response = new Response.Builder()
              .protocol(Protocol.HTTP_1_1)
              .request(request)
              .code(200)
              .message("OK")
              .body(ResponseBody.create(MediaType.parse("application/json"), jsonStyle)).build();
          }
        }
      }
    }
    if (response == null) {
      throw new SocketTimeoutException();
    }
    return response;
  }

}
