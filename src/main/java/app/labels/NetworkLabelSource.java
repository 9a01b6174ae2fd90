/*
 * Serves label tiles through LabelTileManager.requestTile with the disk cache enabled; the
 * coordinates are ignored and clear does nothing.
 */
package app.labels;

import rx.Observable;

import util.CancelToken;

import sources.LabelSource;

public class NetworkLabelSource implements LabelSource {

  @Override
  public Observable<LabelTile> loadTile(String tileId, double mlon, double mlat, CancelToken token) {
    return LabelTileManager.getInstance().requestTile(tileId, false, token);
  }

  @Override
  public void clear() {
  }

}
