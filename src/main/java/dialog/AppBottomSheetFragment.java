/*
 * Shows a Material 3 bottom sheet dialog and, once it is on screen, sizes and configures the sheet
 * from the fragment arguments. The keys are full_width, max_height_portrait, max_height_landscape,
 * lock_bottom_sheet, start_expanded and peek_height. Window width, minimum width and height are
 * set in the show listener. After that the sheet's BottomSheetBehavior is stored and
 * applyBottomSheetArguments applies the drag, expansion and peek settings.
 * applyBottomSheetArguments can be called again later, but it does nothing until the sheet has
 * been shown.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.display.DimensionUtils;

public class AppBottomSheetFragment extends BaseDialogFragment {

  /**
   * Stays null until the dialog has been shown and its sheet container found.
   */
  public BottomSheetBehavior bottomSheetBehavior;

  /**
   * Uses the Material 3 bottom sheet dialog theme.
   */
  @Override
  public int getTheme() {
    return R.style.Theme_Material3_Light_BottomSheetDialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());

    // Sizing waits for the show callback because the sheet container view only exists once the
    // dialog is shown.
    dialog.setOnShowListener(this::onSheetShown);

    return dialog;
  }

  private void onSheetShown(DialogInterface dialogInterface) {
    BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
    FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
    // Without the container nothing is configured, and bottomSheetBehavior stays null.
    if (bottomSheet == null) {
      return;
    }

    Window window = dialog.getWindow();
    if (window != null) {
      // Resize the dialog when the keyboard is shown
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    if (ViewLayoutUtils.isLandscape(dialog.getContext())) {

      // Full width only if requested, otherwise a fixed width of 640dp
      if (window != null) {
        // In landscape the window takes the full width only when full_width is true. Otherwise it
        // is 640dp converted to pixels. Without a context it falls back to the full width.
        if (getArguments() != null && getArguments().getBoolean("full_width", false)) {
          window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
          Context context = getContext();

          if (context != null) {
            window.setLayout(DimensionUtils.dpToPixelSize(context, 640.0f), ViewGroup.LayoutParams.MATCH_PARENT);
          } else {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          }
        }
      }

      bottomSheet.setMinimumWidth(ViewLayoutUtils.getGoldenSectionWidth(dialog.getContext()));
    }

    // Limit the sheet height to the given maximum minus the top offset
    if (!ViewLayoutUtils.isLandscape(dialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_portrait")) {
      ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
      // The height is the given maximum minus the visible top offset. For example, 1200 with an
      // offset of 80 gives 1120.
      layoutParams.height = getArguments().getInt("max_height_portrait", -1) - DimensionUtils.getVisibleTopOffset(getActivity());
      bottomSheet.setLayoutParams(layoutParams);
    }

    if (ViewLayoutUtils.isLandscape(dialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_landscape")) {
      ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
      layoutParams.height = getArguments().getInt("max_height_landscape", -1) - DimensionUtils.getVisibleTopOffset(getActivity());
      bottomSheet.setLayoutParams(layoutParams);
    }

    // Keeps the behavior so the arguments can be re-applied after the sheet has been shown.
    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    applyBottomSheetArguments();
  }

  public void applyBottomSheetArguments() {
    if (bottomSheetBehavior == null) {
      return;
    }

    // Locking only turns dragging off. It is never turned back on here.
    if (bottomSheetBehavior.isDraggable() && getArguments() != null && getArguments().getBoolean("lock_bottom_sheet", false)) {
      bottomSheetBehavior.setDraggable(false);
    }

    // start_expanded defaults to true, including when there are no arguments. Skipping the
    // collapsed state keeps a downward drag from stopping halfway.
    if (getArguments() == null || getArguments().getBoolean("start_expanded", true)) {
      bottomSheetBehavior.setSkipCollapsed(true);
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    // Only a positive peek height is applied. A zero or missing value keeps the behavior's
    // default.
    if (getArguments() != null && getArguments().getInt("peek_height", 0) > 0) {
      bottomSheetBehavior.setPeekHeight(getArguments().getInt("peek_height", 0));
    }
  }
}
