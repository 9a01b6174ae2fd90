package app.labels;

import android.content.Context;

import reactive.FilterPanelFragment;
import reactive.SyncStatusReader;

import cache.DiskCache;

import common.CancelToken;

import functions.Mapping;

import sources.LabelSource;

import workers.WorkSchedulers;

import java.io.File;

/**
 * Label source backed only by files pre-downloaded under the app's internal files dir.
 */
public class OfflineLabelSource implements LabelSource {

  DiskCache diskCache = null;


  @Override
  public SyncStatusReader<LabelTile> loadTile(final String tileId, double mlon, double mlat, final CancelToken token) {
    return SyncStatusReader.create(new SyncStatusReader.OnSubscribe<LabelTile>() {
      @Override
      public void a(FilterPanelFragment<? super LabelTile> subscriber) {
        // A cancelled token or missing file emits null rather than an error.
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

  /**
   * Returns null until the holder provides a context; the instance is then reused.
   */
  private DiskCache getOrCreateDiskCache() {
    if (diskCache == null) {
      Context c = ContextHolder.get().getContext();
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

  /**
   * An error marker also counts as cached, so tiles known to be missing are not requested again.
   */
  public SyncStatusReader<Boolean> hasCachedTile(final String tileId) {
    return SyncStatusReader.create(new SyncStatusReader.OnSubscribe<Boolean>() {
      @Override
      public void a(FilterPanelFragment<? super Boolean> subscriber) {
        DiskCache cache = getOrCreateDiskCache();
          subscriber.onNext(cache != null && (cache.contains(tileId + ".VRDT")
            || cache.contains(tileId + ".VRDT.error")
           ));
        subscriber.onCompleted();
      }
    }).subscribeOn(WorkSchedulers.io());
  }

  /**
   * With forceDownload the existence check is skipped and the tile is always downloaded unless
   * cancelled.
   */
  public SyncStatusReader<Boolean> ensureTileCached(
      final String tileId, boolean forceDownload, final CancelToken token) {
    SyncStatusReader<Boolean> cachedReader
      = forceDownload ? SyncStatusReader.just(false) : hasCachedTile(tileId);
    return cachedReader.concatMap(new Mapping<Boolean, SyncStatusReader<Boolean>>() {
      @Override
      public SyncStatusReader<Boolean> apply(Boolean cached) {
        if (cached) {
          return SyncStatusReader.just(true);
        } else {
          if (token == null || !token.isCancelled()) {
            return LabelTileManager.getInstance().downloadToCache(tileId, getOrCreateDiskCache(), token);
          } else {
            return SyncStatusReader.just(false);
          }
        }
      }
    });
  }

}
