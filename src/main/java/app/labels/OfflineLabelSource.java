/*
 * Serves label tiles only from files in a "skylinelabels" disk cache under the app's internal
 * files directory, and fills that cache on request through LabelTileManager.downloadToCache. The
 * cache is created lazily, and only once LabelTileManager has a context. hasCachedTile also counts
 * a ".VRDT.error" marker as present. So ensureTileCached does not retry a tile the server answered
 * with 404 unless forceDownload is set.
 */
package app.labels;

import android.content.Context;

import rx.Subscriber;
import rx.Observable;

import cache.DiskCache;

import util.CancelToken;

import rx.functions.Func1;

import sources.LabelSource;

import rx.schedulers.Schedulers;

import java.io.File;

public class OfflineLabelSource implements LabelSource {

  DiskCache diskCache = null;


  /**
   * Emits a LabelTile when "<tileId>.VRDT" exists. It emits null when the token is cancelled, the
   * cache is missing or the file is absent. No scheduler is set, so the lookup runs on the
   * subscribing thread.
   */
  @Override
  public Observable<LabelTile> loadTile(final String tileId, double mlon, double mlat, final CancelToken token) {
    return Observable.create(new Observable.OnSubscribe<LabelTile>() {
      @Override
      public void call(Subscriber<? super LabelTile> subscriber) {
        if (token == null || !token.isCancelled()) {
          String fileName = tileId + ".VRDT";
          DiskCache diskCache = getOrCreateDiskCache();
          if (diskCache != null) {
            File file = diskCache.getFile(fileName);
            if (file != null && file.exists()) {
              LabelTile tile = new LabelTile(tileId, file.getAbsolutePath());
              subscriber.onNext(tile);
              subscriber.onCompleted();
              return;
            }
          }
        }
        subscriber.onNext(null);
        subscriber.onCompleted();
      }
    });
  }

  private DiskCache getOrCreateDiskCache() {
    if (diskCache == null) {
      Context c = LabelTileManager.getInstance().getContext();
      if (c == null) return null;
      String dir = c.getFilesDir().getAbsolutePath() + "/skylinelabels/";
      if (dir != null) {
        diskCache = new DiskCache(dir);
      }
    }
    return diskCache;
  }

  @Override
  public void clear() {
    if (diskCache != null) {
      diskCache.clear();
    }
  }

  public Observable<Boolean> hasCachedTile(final String tileId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        DiskCache cache = getOrCreateDiskCache();
          subscriber.onNext(cache != null && (cache.contains(tileId + ".VRDT")
            || cache.contains(tileId + ".VRDT.error")
           ));
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * A cached tile emits true with no network call. forceDownload replaces the lookup with false;
   * then a cancelled token yields false, and otherwise the result of the download is emitted.
   */
  public Observable<Boolean> ensureTileCached(
      final String tileId, boolean forceDownload, final CancelToken token) {
    Observable<Boolean> cachedReader
      = forceDownload ? Observable.just(false) : hasCachedTile(tileId);
    return cachedReader.concatMap(new Func1<Boolean, Observable<Boolean>>() {
      @Override
      public Observable<Boolean> call(Boolean cached) {
        if (cached) {
          return Observable.just(true);
        } else {
          if (token == null || !token.isCancelled()) {
            return LabelTileManager.getInstance().downloadToCache(tileId, getOrCreateDiskCache(), token);
          } else {
            return Observable.just(false);
          }
        }
      }
    });
  }

}
