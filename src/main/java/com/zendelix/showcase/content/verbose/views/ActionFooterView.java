/*
 * Shows the actions available for an OOI as a row of up to four icon buttons between two dividers.
 * bind asks MenuHelper for a menu resource. populateMenu inflates that menu, keeps the items whose
 * OoiAction is available and still visible, and binds them to the buttons in order. bind then
 * counts the visible buttons to show or hide the whole footer. Button clicks are passed to the
 * DetailCallback as an OoiAction; when no listener is set, they are dropped.
 */
package com.zendelix.showcase.content.verbose.views;

import app.binding.LayoutHolder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.views.IconButton;

import java.util.ArrayList;

import app.action2.DetailCallback;
import app.action2.OoiAction;

import app.avalanche.ui.OoiDetailedView;

import app.ui.fragments.MenuHelper;

import app.menu.MenuBuilder;

import app.units.format.FormatterFactory;

/**
 * A view to show Ooi actions as a configurable row of icon buttons
 */
public class ActionFooterView extends LinearLayout implements OoiDetailedView {

  public LinearLayout buttonLayout;
  public View dividerTop;
  public View dividerBottom;

  /**
   * The buttons are held in layout order, and the filtered menu item at index j always goes to the
   * button at index j.
   */
  public ArrayList<IconButton> iconButtons;
  public DetailCallback actionListener;

  public ActionFooterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutHolder holder = LayoutHolder.inflateWithContext(R.layout.view_action_footer, context, this);
    buttonLayout = (LinearLayout) holder.findView(R.id.button_layout);
    dividerTop = holder.findView(R.id.divider_top);
    dividerBottom = holder.findView(R.id.divider_bottom);

    iconButtons = new ArrayList<>();
    iconButtons.add((IconButton) holder.findView(R.id.button_1));
    iconButtons.add((IconButton) holder.findView(R.id.button_2));
    iconButtons.add((IconButton) holder.findView(R.id.button_3));
    iconButtons.add((IconButton) holder.findView(R.id.button_4));

    // The footer starts hidden and only appears once bind finds a visible button.
    if (!isInEditMode()) {
      setVisible(false);
    }
  }

  private void setVisible(boolean visible) {
    int visibility = visible ? VISIBLE : GONE;
    dividerTop.setVisibility(visibility);
    dividerBottom.setVisibility(visibility);
    buttonLayout.setVisibility(visibility);
  }

  /**
   * The click listener is cleared as well, so a hidden button keeps no action from an earlier
   * bind.
   */
  private void hideButtonsFrom(int start) {
    for (int j = start; j < iconButtons.size(); j++) {
      IconButton button = iconButtons.get(j);
      button.setVisibility(GONE);
      button.setOnClickListener(null);
    }
  }

  @Override
  public void setActionListener(DetailCallback callback) {
    actionListener = callback;
  }

  public final void bindMenuItem(MenuItem menuItem, IconButton iconButton) {

    // The action is resolved once when binding, and the click lambda captures it. Because
    // populateMenu filters out items with no action, the value is non-null here.
    final OoiAction action = OoiAction.fromMenuItemId(menuItem.getItemId());
    iconButton.setVisibility(View.VISIBLE);
    iconButton.setText(menuItem.getTitle());
    iconButton.setImage(menuItem.getIcon());
    iconButton.setOnClickListener((v) -> {
      onActionClicked(action, v);
    });
  }

  public boolean isFooterVisible() {
    return buttonLayout.getVisibility() == VISIBLE;
  }

  public final void onActionClicked(OoiAction action, View itemView) {
    if (actionListener != null) {
      actionListener.onResult(action);
    }
  }

  /**
   * Buttons beyond the bound items are hidden here, so binding a second time does not keep
   * buttons shown by an earlier bind.
   */
  public final void populateMenu(int menuId, OoiDetailed ooi) {
    final MenuBuilder menuBuilder = new MenuBuilder(getContext());
    menuBuilder.inflateMenu(menuId);
    Menu menu = menuBuilder.getMenu();

    // Filter for valid menu items
    ArrayList<MenuItem> visibleItems = new ArrayList<>();
    for (int j = 0; j < menu.size(); j++) {
      MenuItem item = menu.getItem(j);

      OoiAction action = OoiAction.fromMenuItemId(item.getItemId());
      // Items whose id maps to no action, or whose action is unavailable for this OOI, are skipped
      // before MenuHelper.updateMenuItem runs on them.
      if (action != null && action.isAvailable(getContext(), ooi)) {
        MenuHelper.updateMenuItem(getContext(), item, ooi);
        // Visibility is read after updateMenuItem has run, so only items still visible at that
        // point are bound.
        if (item.isVisible()) {
          visibleItems.add(item);
        }
      }
    }

    // Bind filtered items
    for (int j = 0, count = visibleItems.size(); j < count && j < 4; j++) {
      bindMenuItem(visibleItems.get(j), iconButtons.get(j));
    }
    // With 2 items, buttons 2 and 3 are hidden. With 4 or more, the loop start is past the end and
    // nothing is hidden.
    hideButtonsFrom(visibleItems.size());
  }

  @Override
  public void bind(OAX oa, GlideRequests glideRequests, FormatterFactory formatterFactory, final OoiDetailed ooi) {
    int menuRes = MenuHelper.getMenuResource(getContext(), ooi);
    if (menuRes != 0) {
      populateMenu(menuRes, ooi);
    } else {
      hideButtonsFrom(0);
    }
    // Visibility is counted from the buttons themselves; an OOI with a menu resource of 0 shows
    // no buttons.
    int visibleItems = 0;
    for (IconButton menuItem : iconButtons) {
      if (menuItem.getVisibility() == VISIBLE) {
        visibleItems++;
      }
    }
    setVisible(visibleItems > 0);
    // The weight sum equals the number of visible buttons, for example 3, so the row's total
    // weight matches the buttons actually shown.
    buttonLayout.setWeightSum(visibleItems);
  }
}
