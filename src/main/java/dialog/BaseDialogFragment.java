package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.BackPressHandler;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.extensions.FragmentExtensionsKt;

/**
 * Dialog fragment base that forwards the back key to {@link BackPressHandler} and exposes a
 * lifecycle owner that follows this dialog's view.
 */
public class BaseDialogFragment extends DialogFragment implements BackPressHandler {

  /**
   * Fields filled by injectDelegates in onAttach, and cleared again in onDetach.
   */
  public final List<Field> injectedFields = new ArrayList<>();

  @BaseFragment.Delegation
  public DestroyListener listener;

  /** Whether the removal was already reported */
  public boolean destroyed = false;

  /**
   * Ensures the shown broadcast goes out once per dialog setup rather than on every resume.
   */
  public boolean resumeTracked = false;

  /**
   * Replaced after each view destruction, so observers never receive events from a destroyed
   * lifecycle.
   */
  public LifecycleHolder lifecycleOwner = new LifecycleHolder();

  @Override
  public boolean consumeBackPress() {
    return BackPressHandler.BackPressDispatcher.dispatchBackPress(this);
  }

  /** Returns the activity as host, or null if it is not a MainActivity. */
  public BaseFragment.HostDelegate getBaseActivity() {
    return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
  }

  /** @return the lifecycle owner that follows this dialog's view */
  public LifecycleOwner getLifecycleOwner() {
    return lifecycleOwner;
  }

  /** The owner that follows this dialog's view, safe to observe from until the view is destroyed. */
  public LifecycleOwner getSafeViewLifecycleOwner() {
    return lifecycleOwner;
  }

  public MapContainerFragment.MapController getDialogHost() {
    return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
  }

  /** Hides the keyboard for this fragment's view. */
  public void hideKeyboard() {
    Context context = getContext();
    View view = getView();

    if (context != null && view != null) {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(
        Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return consumeBackPress();
    }

    return false;
  }

  /** Shows only one instance of a given dialog per tag. */
  public void showOnce(final BaseDialogFragment dialogFragment, final String tag) {
    // Only show when a fragment transaction can be executed
    if (!FragmentExtensionsKt.canExecuteTransaction(this)) {
      return;
    }

    // A null tag cannot be looked up, so such dialogs are always shown.
    if (tag == null || getChildFragmentManager().findFragmentByTag(tag) == null) {
      dialogFragment.show(getChildFragmentManager(), tag);
    }
  }

  @Override
  public void dismiss() {
    // Don't call show listeners on dismissed dialogs
    clearShowListener(getDialog());
    super.dismiss();
  }

  @Override
  public void onAttach(final Context context) {
    BaseFragment.injectDelegates(context, this, injectedFields);
    super.onAttach(context);
  }

  @Override
  public void onDestroy() {
    // Report the removal only once
    if (!destroyed && isRemoving()) {
      destroyed = true;
      if (listener != null) {
        listener.onFragmentDestroyed(this);
      }
      // The class name stands in for a missing tag, keeping this broadcast consistent with the
      // shown broadcast in onResume.
      String tag = getTag() != null ? getTag() : getClass().getName();
      LocalBroadcastManager.getInstance(requireContext())
        .sendBroadcast(DialogReceiver.createDismissIntent(getClass(), tag));
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // A registry still in INITIALIZED never received ON_CREATE, so there is nothing to destroy or
    // replace.
    if (lifecycleOwner.getLifecycle()
      .getCurrentState() != Lifecycle.State.INITIALIZED) {
      lifecycleOwner.getLifecycle()
        .handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
      // Start with a fresh lifecycle for the next view
      lifecycleOwner = new LifecycleHolder();
    }
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    BaseFragment.clearInjectedFields(this, injectedFields);
    super.onDetach();
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    clearShowListener(dialog);
    super.onDismiss(dialog);
  }

  @Override
  public void onPause() {
    // Pause and stop are sent to the holder before the superclass call, and start and resume after
    // it. This keeps the holder's state within the fragment's own state.
    lifecycleOwner.getLifecycle()
      .handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!resumeTracked) {
      resumeTracked = true;
      String tag = getTag() != null ? getTag() : getClass().getName();
      LocalBroadcastManager.getInstance(requireContext())
        .sendBroadcast(DialogReceiver.createShownIntent(getClass(), tag));
    }

    lifecycleOwner.getLifecycle()
      .handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override
  public void onStart() {
    super.onStart();
    lifecycleOwner.getLifecycle()
      .handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  public void onStop() {
    lifecycleOwner.getLifecycle()
      .handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // ON_CREATE is sent only once a view exists, which is why the holder follows the view rather
    // than the fragment.
    lifecycleOwner.getLifecycle()
      .handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
  }

  /**
   * Resets the tracking flags and routes key events of the dialog to the back press handling.
   *
   * @param dialog the dialog to attach the key listener to
   */
  @Override
  public void setupDialog(final Dialog dialog, final int style) {
    // These flags are cleared for each new dialog, so shown and dismissed broadcasts can fire
    // again for a reused fragment instance.
    destroyed = false;
    resumeTracked = false;

    super.setupDialog(dialog, style);

    // The back key is routed through consumeBackPress. Returning false lets the dialog run its
    // default back handling.
    dialog.setOnKeyListener(this::onDialogKey);
  }

  private void clearShowListener(final DialogInterface dialog) {
    if (dialog != null) {
      ((Dialog) dialog).setOnShowListener(null);
    }
  }

  /** Lifecycle owner driven by this fragment's view callbacks. */
  public static class LifecycleHolder implements LifecycleOwner {

    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    public LifecycleRegistry getLifecycle() {
      return lifecycle;
    }
  }

  public interface DestroyListener {

    void onFragmentDestroyed(BaseDialogFragment dialogFragment);
  }
}
