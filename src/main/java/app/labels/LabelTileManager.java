package app.labels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import reactive.FilterPanelFragment;
import reactive.SyncStatusReader;

import cache.DiskCache;

import common.CacheBase;
import common.CancelToken;

import functions.Mapping;
import functions.Receiver;

import mainthread.UiSchedulers;

import workers.WorkSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Process-wide singleton that resolves label tiles from a memory cache, a disk cache under the
 * external cache dir, or the network.
 */
public class LabelTileManager {
  private static LabelTileManager instance;
  private DiskCache diskCache = null;
  /**
   * Tile ids already held in memory short-circuit requestTile; entries are removed whenever a
   * fetch or validation fails so the next request retries.
   */
  public MemoryCache memoryCache = new MemoryCache(40, true, 2*60*1000);
  private Context context = null;
  private boolean toastEnabled = false;

  /**
   * Lazily created without synchronization, so the first call is expected to happen before
   * concurrent use.
   */
  public static LabelTileManager getInstance() {
    if (instance == null) {
      instance = new LabelTileManager();
    }
    return instance;
  }

/**
 * Returns null until setContext has been called or when external storage is unavailable; callers
 * treat null as "no disk cache" and skip disk steps.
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
   * Emits the cached file path, or null when the file is absent, so a downstream null means "go to
   * the network".
   */
  public SyncStatusReader<String> getCachedTilePath(final String tileId) {
    final DiskCache cache = this.getDiskCache();
    if (cache == null) {
      return SyncStatusReader.just(null);
    }
    return SyncStatusReader.create(new SyncStatusReader.OnSubscribe<String>() {
      @Override
      public void a(FilterPanelFragment<? super String> subscriber) {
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

  /**
   * Returns null only if the charset is unsupported; requestTile then emits null instead of
   * requesting.
   */
  private String buildTileUrl(String tileId) {
    try {
      return "https://datatile.trailvendor.example/live/" + URLEncoder.encode(tileId, "utf8") + ".VRDT";
    } catch (UnsupportedEncodingException e) {
    }
    return null;
  }

  public boolean isNetworkAvailable() {
    // Without a context the check cannot run, so the network is assumed to be available rather
    // than blocking every fetch.
    if (context == null) return true;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  }

  /**
   * Runs on the io scheduler; emits null when the token is already cancelled, so downstream steps
   * must accept a null stream.
   */
  private SyncStatusReader<InputStream> openTileStream(final String url, final CancelToken token) {
    return SyncStatusReader.create(new SyncStatusReader.OnSubscribe<InputStream>() {
      @Override
      public void a(FilterPanelFragment<? super InputStream> subscriber) {
        if (token != null && token.isCancelled()) {
          subscriber.onNext(null);
          subscriber.onCompleted();
          return;
        }
        if (toastEnabled && context != null) {
          // Toast has to be shown on the main thread, so it is posted there instead of called from
          // the io worker.
          SyncStatusReader.just(null)
              .observeOn(UiSchedulers.mainThread())
              .subscribe(new Receiver<Object>() {
                @Override
                public void accept(Object o) {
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
    }).subscribeOn(WorkSchedulers.io());
  }

  /**
   * Any network error is turned into a null stream, and a null or unwritten result drops the
   * memory entry so a later request tries again.
   */
  private SyncStatusReader<String> fetchAndStoreTile(final String url, final String tileId, final CancelToken token) {
    return openTileStream(url, token)
        .onErrorReturn(new Mapping<Throwable, InputStream>() {
          @Override public InputStream apply(Throwable e) {
            return null;
          }
        }).observeOn(WorkSchedulers.io()).map(new Mapping<InputStream, String>() {
            @Override
            public String apply(InputStream inputStream) {
              String path = null;
              DiskCache cache = getDiskCache();
              if (inputStream != null && cache != null) {
                try {
                  if (cache.write(tileId, inputStream)) {
                    path = cache.getPath(tileId);
                  } else {
                    return null;
                  }
                } catch (Exception e) {
                  e.printStackTrace();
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
   * A FileNotFoundException (an HTTP 404 from URLConnection) leaves a "<id>.VRDT.error" marker,
   * which hasCachedTile counts as cached so the tile is not re-downloaded.
   */
  public SyncStatusReader<Boolean> downloadToCache(final String tileId, final DiskCache cache, final CancelToken token) {
    final String fileName = tileId + ".VRDT";
    return openTileStream(this.buildTileUrl(tileId), token)
        .onErrorReturn(new Mapping<Throwable, InputStream>() {
          @Override
          public InputStream apply(Throwable throwable) {
            if (throwable instanceof FileNotFoundException) {
              byte[] bytes = "404".getBytes();
              cache.writeBytes(fileName + ".error", bytes);
            }
            return null;
          }
        })
        .observeOn(WorkSchedulers.io())
        .map(new Mapping<InputStream, Boolean>() {
              @Override
              public Boolean apply(InputStream inputStream) {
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
   * Emits a parsed tile, or null when the tile is already in memory, cancelled, offline,
   * unavailable or invalid.
   */
  public SyncStatusReader<LabelTile> requestTile(final String tileId,
                                                 boolean disableDiskCache,
                                                 final CancelToken token) {
    final String url = buildTileUrl(tileId);
    if (url == null) {
      return SyncStatusReader.just(null);
    }
    // A memory hit emits null, so callers are expected to hold the tile already.
    if (memoryCache.contains(tileId)) {
      return SyncStatusReader.just(null);
    }
    SyncStatusReader<String> getPathReader = disableDiskCache
        ? SyncStatusReader.just(null)
        : getCachedTilePath(tileId);
    return getPathReader
        .flatMap(new Mapping<String, SyncStatusReader<String>>() {
             @Override
             public SyncStatusReader<String> apply(String path) {
               if (path != null) {
                 return SyncStatusReader.just(path);
               }
               if (token != null && token.isCancelled()) {
                 return SyncStatusReader.just(null);
               }
               if (!isNetworkAvailable()) {
                 return SyncStatusReader.just(null);
               }
               return fetchAndStoreTile(url, tileId, token);
             }
           })
         .onErrorResumeNext(new Mapping<Throwable, SyncStatusReader<? extends String>>() {
           @Override
           public SyncStatusReader<? extends String> apply(Throwable throwable) {
             if (throwable instanceof CacheBase.NotFoundException) {
               CacheBase.NotFoundException exception = (CacheBase.NotFoundException) throwable;
               long expireSeconds;
               if (exception.message.equals("404")) {
                 // expire after 2 hours on 404
                 expireSeconds = 2*60*60;
               } else {
                 expireSeconds = 5*60; // 5min
               }
               // Example: a 404 recorded 3600 s ago is under 7200 s, so null is returned without a
               // request.
               if (System.currentTimeMillis() - exception.time < expireSeconds * 1000) {
                 return SyncStatusReader.just(null);
               } else {
                 return fetchAndStoreTile(url, tileId, token);
               }
             } else {
               return SyncStatusReader.just(null);
             }
           }
         })
        .observeOn(WorkSchedulers.computation())
        .map(new Mapping<String, LabelTile>() {
          @Override
          public LabelTile apply(String path) {
            if (path != null) {
              LabelTile labelTile = new LabelTile(tileId, path);
              if (labelTile.isValid()) {
                return labelTile;
              } else {
                try {
                  // An unreadable file is deleted so the next request fetches it again instead of
                  // failing on the same file.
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

  public void setContext(Context context) {
    // Stores the application context so a short-lived Activity is not retained by the singleton.
    this.context = context.getApplicationContext();
  }

}
