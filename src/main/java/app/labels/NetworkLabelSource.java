package app.labels;

import reactive.SyncStatusReader;

import common.CancelToken;

import sources.LabelSource;

/**
 * Online label source; always consults the disk cache before the network.
 */
public class NetworkLabelSource implements LabelSource {

  @Override
  public SyncStatusReader<LabelTile> loadTile(String tileId, double mlon, double mlat, CancelToken token) {
    return LabelTileManager.getInstance().requestTile(tileId, false, token);
  }

  @Override
  public void clear() {
  }

}
