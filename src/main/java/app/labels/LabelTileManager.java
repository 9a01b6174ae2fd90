/*
 * Loads label tiles (".VRDT" files) from a disk cache in the external cache directory, or
 * downloads them over HTTPS into it, and hands them out as RxJava observables. requestTile is the
 * main path. It checks memoryCache, then the disk through getCachedTilePath, then downloads with
 * fetchAndStoreTile, which consumes the stream from openTileStream, and finally checks the file as
 * a LabelTile. downloadToCache writes into a cache the caller supplies and leaves a 404 marker for
 * tiles the server lacks. The shared instance needs setContext before disk access works; without a
 * context there is no disk cache and the network counts as up.
 */
package app.labels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;

import rx.Subscriber;
import rx.Observable;

import cache.DiskCache;

import common.CacheBase;
import util.CancelToken;

import rx.functions.Func1;
import rx.functions.Action1;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LabelTileManager {
  private static LabelTileManager instance;
  private DiskCache diskCache = null;
  public MemoryCache memoryCache = new MemoryCache(40, true, 2*60*1000);
  private Context context = null;
  private boolean toastEnabled = false;

  public static LabelTileManager getInstance() {
    if (instance == null) {
      instance = new LabelTileManager();
    }
    return instance;
  }

/**
 * Creates the disk cache on the first call and reuses it afterwards. It returns null while no
 * context is set or external storage is missing, so every caller must handle a null cache.
 */
public DiskCache getDiskCache() {
    if (diskCache == null) {
      if (context == null) return null;
      File cacheDir = context.getExternalCacheDir();
      if (cacheDir == null) {
        return null; // no external storage available
      }
      String cacheDirPath = cacheDir.getAbsolutePath() + "/labeltiles";
      diskCache = new DiskCache(cacheDirPath);
      diskCache.setMaxSize(50 * 1000 * 1000); // 50MB
    }
    return diskCache;
  }

  /**
   * Emits the cached path if the tile file exists and null otherwise, then completes. No scheduler
   * is set, so the file check runs on the subscribing thread. With no disk cache it emits null
   * without touching the file system.
   */
  public Observable<String> getCachedTilePath(final String tileId) {
    final DiskCache cache = this.getDiskCache();
    if (cache == null) {
      return Observable.just(null);
    }
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override
      public void call(Subscriber<? super String> subscriber) {
        String path = cache.getPath(tileId);
        File file = new File(path);
        if (file.exists()) {
          subscriber.onNext(path);
        } else {
          subscriber.onNext(null);
        }
        subscriber.onCompleted();
      }
    });
  }

  private String buildTileUrl(String tileId) {
    try {
      // A custom server chosen in the developer server setting serves the label tiles as well.
      Configuration configuration = OA.getSharedConfiguration();
      String host = configuration != null && configuration.getApiServer().isOther()
          ? configuration.getApiServer().getValue() : "datatile.trailvendor.example";
      return "https://" + host + "/live/" + URLEncoder.encode(tileId, "utf8") + ".VRDT";
    } catch (UnsupportedEncodingException e) {
    }
    return null;
  }

  /**
   * Without a context ConnectivityManager cannot be reached, so this reports the network as up and
   * lets the download attempt decide.
   */
  public boolean isNetworkAvailable() {
    if (context == null) return true;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  }

  /**
   * Opens the HTTP stream on the io scheduler and emits it once. A token that is already cancelled
   * yields null rather than an error, so later steps see no tile. Connection failures go to
   * onError, which both callers turn into null with onErrorReturn.
   */
  private Observable<InputStream> openTileStream(final String url, final CancelToken token) {
    return Observable.create(new Observable.OnSubscribe<InputStream>() {
      @Override
      public void call(Subscriber<? super InputStream> subscriber) {
        if (token != null && token.isCancelled()) {
          subscriber.onNext(null);
          subscriber.onCompleted();
          return;
        }
        // The toast is posted to the main thread because this code runs on an io thread.
        if (toastEnabled && context != null) {
          Observable.just(null)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                  Toast.makeText(context, "loading label tile from network: " + url, Toast.LENGTH_SHORT).show();
                }
              });
        }
        try {
          URLConnection connection = new URL(url).openConnection();
          InputStream inputStream = connection.getInputStream();
          subscriber.onNext(inputStream);
          subscriber.onCompleted();
        } catch (Exception e) {
          e.printStackTrace();
          subscriber.onError(e);
          subscriber.onCompleted();
        }
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * Writes the stream into the disk cache under tileId and emits the stored path. Every null
   * outcome also removes tileId from memoryCache: no stream, no cache, a refused write or a thrown
   * write.
   */
  private Observable<String> fetchAndStoreTile(final String url, final String tileId, final CancelToken token) {
    return openTileStream(url, token)
        .onErrorReturn(new Func1<Throwable, InputStream>() {
          @Override public InputStream call(Throwable e) {
            return null;
          }
        }).observeOn(Schedulers.io()).map(new Func1<InputStream, String>() {
            @Override
            public String call(InputStream inputStream) {
              String path = null;
              DiskCache cache = getDiskCache();
              if (inputStream != null && cache != null) {
                try {
                  if (cache.write(tileId, inputStream)) {
                    path = cache.getPath(tileId);
                  } else {
                    memoryCache.remove(tileId);
                    return null;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              // Closed here only when no disk cache exists to consume the stream.
              if (inputStream != null && cache == null) {
                try {
                  inputStream.close();
                } catch (Exception e) {
                }
              }
              if (inputStream == null || path == null) {
                memoryCache.remove(tileId);
              }
              return path;
            }
          });
    }

  /**
   * Stores the tile as "<tileId>.VRDT" in the given cache and emits whether the write succeeded.
   * HttpURLConnection reports an HTTP 404 as FileNotFoundException, so that case writes a
   * "<tileId>.VRDT.error" marker holding "404". OfflineLabelSource.hasCachedTile counts that
   * marker as cached.
   */
  public Observable<Boolean> downloadToCache(final String tileId, final DiskCache cache, final CancelToken token) {
    final String fileName = tileId + ".VRDT";
    return openTileStream(this.buildTileUrl(tileId), token)
        .onErrorReturn(new Func1<Throwable, InputStream>() {
          @Override
          public InputStream call(Throwable throwable) {
            if (throwable instanceof FileNotFoundException) {
              byte[] bytes = "404".getBytes();
              cache.writeBytes(fileName + ".error", bytes);
            }
            return null;
          }
        })
        .observeOn(Schedulers.io())
        .map(new Func1<InputStream, Boolean>() {
              @Override
              public Boolean call(InputStream inputStream) {
                if (inputStream != null) {
                  try {
                    return cache.write(fileName, inputStream);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                return false;
              }
            });
  }

  /**
   * Emits a checked LabelTile or null. It returns null at once when no URL can be built or
   * memoryCache already contains tileId. With disableDiskCache the disk lookup is skipped, so a
   * download follows unless the token is cancelled or the device is offline.
   */
  public Observable<LabelTile> requestTile(final String tileId,
                                                 boolean disableDiskCache,
                                                 final CancelToken token) {
    final String url = buildTileUrl(tileId);
    if (url == null) {
      return Observable.just(null);
    }
    if (memoryCache.contains(tileId)) {
      return Observable.just(null);
    }
    Observable<String> cachedPath = disableDiskCache
        ? Observable.just(null)
        : getCachedTilePath(tileId);
    return cachedPath
        .flatMap(new Func1<String, Observable<String>>() {
             @Override
             public Observable<String> call(String path) {
               // A path found on disk is used as it is; cancellation and connectivity are checked
               // only before a download.
               if (path != null) {
                 return Observable.just(path);
               }
               if (token != null && token.isCancelled()) {
                 return Observable.just(null);
               }
               if (!isNetworkAvailable()) {
                 return Observable.just(null);
               }
               return fetchAndStoreTile(url, tileId, token);
             }
           })
         .onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
           @Override
           public Observable<? extends String> call(Throwable throwable) {
             // The tile is downloaded again only once exception.time is older than 2 hours for a
             // "404" message, or 5 minutes otherwise. Example: a non-404 failure 3 minutes old
             // gives 180,000 ms < 300,000 ms, so null is emitted. A 404 that is 3 hours old gives
             // 10,800,000 ms ≥ 7,200,000 ms, so the tile is fetched.
             if (throwable instanceof CacheBase.NotFoundException) {
               CacheBase.NotFoundException exception = (CacheBase.NotFoundException) throwable;
               long expireSeconds;
               if (exception.message.equals("404")) {
                 // expire after 2 hours on 404
                 expireSeconds = 2*60*60;
               } else {
                 expireSeconds = 5*60; // 5min
               }
               if (System.currentTimeMillis() - exception.time < expireSeconds * 1000) {
                 return Observable.just(null);
               } else {
                 return fetchAndStoreTile(url, tileId, token);
               }
             } else {
               return Observable.just(null);
             }
           }
         })
        .observeOn(Schedulers.computation())
        .map(new Func1<String, LabelTile>() {
          @Override
          public LabelTile call(String path) {
            // Invalid files are deleted and dropped from memoryCache, so the next request
            // downloads them again instead of reusing the broken file.
            if (path != null) {
              LabelTile labelTile = new LabelTile(tileId, path);
              if (labelTile.isValid()) {
                return labelTile;
              } else {
                try {
                  new File(path).delete();
                } catch (Exception e) {
                }
                memoryCache.remove(tileId);
              }
            }
            return null;
          }
        });
  }

  public void setToastEnabled(boolean toastEnabled) {
    this.toastEnabled = toastEnabled;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Only the application context is kept, because this singleton outlives any activity passed in.
   */
  public void setContext(Context context) {
    this.context = context.getApplicationContext();
  }

}
