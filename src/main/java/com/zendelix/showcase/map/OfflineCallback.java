/*
 * Rebuilds the map fragment when an offline file source operation finishes, whether it succeeded
 * or failed.
 */
package com.zendelix.showcase.map;

import com.mapbox.mapboxsdk.offline.OfflineManager;

public class OfflineCallback implements OfflineManager.FileSourceCallback {
  private final MapBoxFragment fragment;

  public OfflineCallback(MapBoxFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess() {
    fragment.rebuildMap();
  }

  @Override
  public void onError(String message) {
    // The error message is ignored and the map is rebuilt as on success.
    fragment.rebuildMap();
  }
}
