/*
 * Adds the project id, API key and user agent, plus a session token for pro users, to tile
 * requests before sending them on. It answers some tiles locally. proUser and cachedToken are
 * shared across threads under lock. onUserChanged, fed by UserProfileLoader, updates the pro flag
 * and drops the token, and handleTileRequest logs in again the next time it needs one. Tiles a
 * tile list marks unavailable get a 404 or a blank PNG without a network call, and empty network
 * bodies become an empty 200.
 */
package app.network;

import java.io.IOException;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.zendelix.gozo.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.verbose.User;

import app.map2.TileListRegistry;

import app.ui.fragments.Logger2;

import app.live.UserProfileLoader;

import java.io.ByteArrayOutputStream;

import okhttp3.Protocol;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TileRequestHandler {

  final String projectId;
  final String apiKey;
  final String userAgent;
  final OAX oaxClient;
  final Object lock = new Object();

  boolean proUser;
  String cachedToken;

  public TileRequestHandler(Application application) {
    this.projectId = application.getString(R.string.app__project_id);
    this.apiKey = application.getString(R.string.app__api_key);
    this.userAgent = OAX.userAgent(application);
    this.oaxClient = new OAX(application);
    UserProfileLoader userProfileLoader = UserProfileLoader.Companion.getInstance(application);
    userProfileLoader.observeForever(this::onUserChanged);
  }

  /**
   * proj and key are appended, while token is set or removed, so at most one token goes out.
   * Example: "…?token=old" becomes "…?token=abc" for token "abc", and loses its token for null.
   */
  public static Request addAuthParams(Request request, String projectId, String apiKey, String userAgent, String token) {
    HttpUrl.Builder urlBuilder = request.url().newBuilder()
      .addQueryParameter("proj", projectId)
      .addQueryParameter("key", apiKey);
    if (token != null) {
      urlBuilder.setQueryParameter("token", token);
    } else {
      urlBuilder.removeAllQueryParameters("token");
    }
    HttpUrl url = urlBuilder.build();
    return request.newBuilder()
      .header("User-Agent", userAgent)
      .url(url)
      .build();
  }

  public Response notFoundResponse(Request request) {
    return new Response.Builder()
      .protocol(Protocol.HTTP_1_1)
      .request(request)
      .message("Not found")
      .body(ResponseBody.create(MediaType.parse("image/png"), new byte[0]))
      .code(404)
      .build();
  }

  /**
   * PNG bytes of the blank tile, filled by emptyTileResponse on first use and reused afterwards.
   */
  byte[] emptyTileBytes;

  /**
   * A 256x256 ALPHA_8 bitmap from Glide's pool is encoded once at quality 100 and then recycled;
   * later calls only wrap the stored bytes in a 200 response.
   */
  Response emptyTileResponse(Context context, Request request) {
    if (emptyTileBytes == null) {
      com.bumptech.glide.Glide glide = OAGlide.get(context);
      Bitmap emptyBitmap = glide.getBitmapPool().get(256, 256, Bitmap.Config.ALPHA_8);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      emptyBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      emptyTileBytes = out.toByteArray();
      emptyBitmap.recycle();
    }
    return new Response.Builder()
        .protocol(Protocol.HTTP_1_1)
        .request(request)
        .message("OK")
        .body(ResponseBody.create(MediaType.parse("image/png"), emptyTileBytes))
        .code(200)
        .build();
  }

  Context getContext() {
    return oaxClient.getContext();
  }

  /**
   * Dropping the token on every user change forces a fresh login, so a token obtained for an
   * earlier user is not reused.
   */
  private void onUserChanged(User user) {
    synchronized (lock) {
      this.proUser = user != null && user.getMembership() != null && user.getMembership().isProUser();
      this.cachedToken = null;
    }
  }

  public Response handleTileRequest(Request request, Interceptor.Chain chain, boolean useToken) throws IOException {
    String token;
    boolean isProUser;

    synchronized (lock) {
      isProUser = proUser;
      token = cachedToken;
    }

    // The token is sent only when the user is pro and the caller asks for one. Without a cached
    // token, autoLogin blocks this request thread to get a session. The flag and token were read
    // together under lock, so a concurrent onUserChanged cannot mix the two for this request.
    if (isProUser && useToken) {
      if (token == null) {
        Session session = oaxClient.communityX().user().autoLogin().sync();
        token = session != null
            ? session.getToken()
            : null;
        if (token != null) {
          synchronized (lock) {
            if (proUser) {
              // check if we are still a pro user
              cachedToken = token;
            }
          }
        }
      }
    } else {
      token = null;
    }

    Request rewrittenRequest = null;
    HttpUrl requestUrl = request.url();

    // Only URLs that MapTile.from recognises get the tile-list check and the empty-body rewrite;
    // other URLs just get the auth parameters. The check runs only when a tileList parameter is
    // present, and results other than NO and EMPTY go on to the network.
    final MapTile requestTile = MapTile.from(requestUrl.toString());
    if (requestTile != null) {
      String tileBundlerId = requestUrl.queryParameter("tileList");
      Logger2.debug(TileRequestHandler.class.getName(), "found tileList parameter " + tileBundlerId);
      if (tileBundlerId != null) {
        TileListRegistry.Availability tileAvailability = TileListRegistry.check(oaxClient, requestTile, tileBundlerId);
        if (tileAvailability == TileListRegistry.Availability.NO) {
          Logger2.debug(TileRequestHandler.class.getName(), "tile not available and out of bounds, returning 404 " + request.url().toString());
          return notFoundResponse(request);
        } else if (tileAvailability == TileListRegistry.Availability.EMPTY) {
          Logger2.debug(TileRequestHandler.class.getName(), "tile not available but in bounds, returning empty bitmap " + request.url().toString());
          return emptyTileResponse(oaxClient.getContext(), request);
        }
      }
      rewrittenRequest = addAuthParams(request, projectId, apiKey, userAgent, token);
      // the rewritten url carries the api key and token, so the original url is logged
      Logger2.debug(TileRequestHandler.class.getName(), "found tile-url " + request.url().toString());
      Response response = chain.proceed(rewrittenRequest);
      Response networkResponse = response.networkResponse();
      final Response rewrittenResponse;
      // A network answer with content-length "0" is closed and replaced by an empty 200 built on
      // the original request. It keeps the server's content type, or uses protobuf when none is
      // given.
      if (networkResponse != null && "0".equals(networkResponse.header("content-length"))) {
        String contentType = networkResponse.header("content-type");
        if (contentType == null) {
            contentType = "application/x-protobuf";
        }
        response.close();
        rewrittenResponse = new Response.Builder()
            .protocol(Protocol.HTTP_1_1)
            .request(request)
            .message("OK")
            .body(ResponseBody.create(MediaType.parse(contentType), new byte[0]))
            .code(200)
            .build();
      } else {
        rewrittenResponse = response;
      }

      return rewrittenResponse;
    }
    rewrittenRequest = addAuthParams(request, projectId, apiKey, userAgent, token);
    Logger2.warn(TileRequestHandler.class.getName(), "found no tile-url " + request.url());
    return chain.proceed(rewrittenRequest);
  }

}
