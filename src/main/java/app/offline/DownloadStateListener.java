/*
 * Turns local download broadcasts into typed callbacks: onReceive matches the intent action
 * against four download actions and passes the DownloadState stored under the "download_state"
 * extra to the matching callback. createFilter lists exactly those four actions, so a receiver
 * registered with it only gets intents that onReceive knows how to route. The base callbacks
 * throw, so a subclass must override each callback whose action it can receive.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zendelix.showcase.offline.DownloadState;

public class DownloadStateListener extends BroadcastReceiver {

  public static IntentFilter createFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE");
    filter.addAction("com.zendelix.offline.DOWNLOAD_SUCCESS");
    filter.addAction("com.zendelix.offline.DOWNLOAD_CANCEL");
    filter.addAction("com.zendelix.offline.DOWNLOAD_FAIL");
    return filter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // A null action is ignored, and an action outside the four cases falls through the switch
    // without calling anything.
    if (action != null) {
      switch (action) {
        case "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE":
          // getParcelableExtra returns null when the extra is absent, so each callback can be
          // handed a null state.
          onDownloadProgress((DownloadState) intent.getParcelableExtra("download_state"));
          break;
        case "com.zendelix.offline.DOWNLOAD_SUCCESS":
          onDownloadSuccess((DownloadState) intent.getParcelableExtra("download_state"));
          break;
        case "com.zendelix.offline.DOWNLOAD_FAIL":
          onDownloadFailed((DownloadState) intent.getParcelableExtra("download_state"));
          break;
        case "com.zendelix.offline.DOWNLOAD_CANCEL":
          onDownloadCancel((DownloadState) intent.getParcelableExtra("download_state"));
          break;
      }
    }
  }

  // The callbacks have no default handling; subclasses override them.
  public void onDownloadCancel(DownloadState downloadState) {
    // Throwing null raises a NullPointerException, so an action whose callback is not overridden
    // fails inside onReceive.
    throw null;
  }

  public void onDownloadFailed(DownloadState downloadState) {
    throw null;
  }

  public void onDownloadSuccess(DownloadState downloadState) {
    throw null;
  }

  public void onDownloadProgress(DownloadState downloadState) {
    throw null;
  }
}
