/*
 * Shows the progress of an offline save run by SaveOfflineService in a dialog. onCreateView binds
 * the views and builds a DownloadStateListener whose progress callback fills them and whose
 * success, failure and cancel callbacks close the dialog. onResume registers that receiver with
 * LocalBroadcastManager and then signals the service if it is running, or dismisses at once if it
 * is not; onPause unregisters it, so view updates only arrive while the fragment is resumed. The
 * negative button sends the service a cancel request and clears notification 900.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendelix.framework.views.DialogButtonBar;
import com.zendelix.gozo.R;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.binding.LayoutHolder;
import app.review.ReviewDialogHelper;
import app.units.format.FormatterFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dialog.BaseDialogFragment;
import androidx.core.app.NotificationManagerCompat;

public class SaveOfflineDialog extends BaseDialogFragment {

  public TextView titleView;
  public TextView subtitleView;
  public TextView messageView;
  public TextView percentView;
  public ProgressBar progressBar;
  public BroadcastReceiver receiver;

  public static SaveOfflineDialog newInstance() {
    return new SaveOfflineDialog();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_save_offline_dialog, inflater, container);

    progressBar = (ProgressBar) holder.findView(R.id.activity_saveoffline_progressbar);

    titleView = (TextView) holder.findView(R.id.activity_saveoffline_textview_title);
    subtitleView = (TextView) holder.findView(R.id.activity_saveoffline_textview_subtitle);
    messageView = (TextView) holder.findView(R.id.activity_saveoffline_textview_message);
    percentView = (TextView) holder.findView(R.id.activity_saveoffline_textview_percent);

    final DialogButtonBar dialogButtonBar = (DialogButtonBar) holder.findView(R.id.dialog_button_bar);
    dialogButtonBar.setPositiveButtonClickListener(this::onPositiveButtonClick);
    dialogButtonBar.setNegativeButtonClickListener(this::onNegativeButtonClick);

    // A new receiver is built on each view creation, and it is only registered between onResume
    // and onPause, so its callbacks touch live views.
    receiver = new DownloadStateListener() {

      @Override
      public void onDownloadProgress(DownloadState state) {
        // A negative progress marks progress as unknown: for -1 the bar turns indeterminate and
        // both bar and text show 0, while for 42 the bar is set to 42 and the text formats 42
        // percent.
        final boolean indeterminate = state.getProgress() < 0;

        progressBar.setIndeterminate(indeterminate);

        titleView.setText(state.getTitle());
        final String subTitle = state.getSubtitle();
        // GONE rather than INVISIBLE, so a missing subtitle takes no space in the layout.
        if (subTitle == null) {
          subtitleView.setVisibility(View.GONE);
        } else {
          subtitleView.setVisibility(View.VISIBLE);
          subtitleView.setText(subTitle);
        }
        messageView.setText(state.getMessage());
        final int progress = indeterminate ? 0 : state.getProgress();
        // A formatter is created from requireContext on every update, which holds because updates
        // only arrive while the fragment is resumed.
        percentView.setText(FormatterFactory.create(requireContext()).createPercentFormatter().setPercentage(progress).format());
        progressBar.setProgress(progress);
      }

      @Override
      public void onDownloadSuccess(DownloadState state) {
        Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG).show();
        // The toast and review prompt come before dismiss, while getContext and getActivity still
        // refer to the attached host.
        ReviewDialogHelper.show(getActivity());
        dismiss();
      }

      @Override
      public void onDownloadFailed(DownloadState state) {
        Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG).show();
        dismiss();
      }

      @Override
      public void onDownloadCancel(DownloadState state) {
        dismiss();
      }
    };
    return holder.getView();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so the receiver is never registered twice across
    // pause and resume cycles.
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, DownloadStateListener.createFilter());
    // If the service is running it is sent an intent flagged broadcast_progress; if not, there is
    // no download to follow and the dialog closes.
    if (SaveOfflineService.isRunning()) {
      requireContext().startService(new Intent(getContext(), SaveOfflineService.class).putExtra("broadcast_progress", true));
    } else {
      dismiss();
    }
  }

  /**
   * Closes the dialog without sending anything to the service.
   */
  private void onPositiveButtonClick(View view) {
    dismiss();
  }

  private void onNegativeButtonClick(View view) {
    // getContext is null once the fragment is detached; then no cancel request is sent and only
    // dismiss runs.
    if (getContext() != null) {
      getContext().startService(new Intent(getContext(), SaveOfflineService.class).putExtra("cancel", true));
      NotificationManagerCompat
          .from(getContext())
          .cancel(900);
    }
    dismiss();
  }

  /**
   * These static accessors return the fields as they stand, which are null until onCreateView has
   * run.
   */
  public static ProgressBar getProgressBar(SaveOfflineDialog instance) {
    return instance.progressBar;
  }

  public static TextView getTitleView(SaveOfflineDialog instance) {
    return instance.titleView;
  }

  public static TextView getMessageView(SaveOfflineDialog instance) {
    return instance.messageView;
  }

  public static TextView getSubtitleView(SaveOfflineDialog instance) {
    return instance.subtitleView;
  }

  public static TextView getPercentView(SaveOfflineDialog instance) {
    return instance.percentView;
  }

}
