package sources;

import app.labels.LabelTile;
import rx.Observable;
import util.CancelToken;

/** Where skyline label tiles come from (network or offline store). */
public interface LabelSource {
  /** Emits the tile with the given id near (mlon, mlat), or null when it cannot be had. */
  Observable<LabelTile> loadTile(String tileId, double mlon, double mlat, CancelToken token);

  /** Drops what this source keeps. */
  void clear();
}
