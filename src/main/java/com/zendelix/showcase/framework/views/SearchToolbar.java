/*
 * Search bar view that stacks a search edit text, a toolbar for title, subtitle and menu, an
 * animated menu/back navigation icon, a progress bar and one extra button that acts as clear or
 * voice input. The edit text's text, focus, touch, editor-action and pre-IME key callbacks all
 * route back into this view, which sets `active` and `pendingTouch`, refreshes the buttons through
 * updateButtons and reports to a single listener. In collapsible mode, setCollapsed swaps the edit
 * text for a toolbar title, and the visibility of the collapse menu item serves as the collapsed
 * flag. The arrowOnly and collapsible modes and the title and subtitle survive recreation through
 * SavedState.
 */
package com.zendelix.showcase.framework.views;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.gozo.R;

import java.util.List;

import app.display.DimensionUtils;

public class SearchToolbar extends RelativeLayout {

    /**
     * DrawerArrowDrawable where progress 0 draws the menu bars and progress 1 draws the back
     * arrow, with both transitions animated over 300 ms.
     */
    public static class NavigationIconDrawable extends DrawerArrowDrawable {

        /**
         * Typed property that lets ObjectAnimator read and write the drawable's progress through
         * getProgress and setProgress.
         */
        public static final Property<NavigationIconDrawable, Float> PROGRESS;

        static {
            PROGRESS = new Property<NavigationIconDrawable, Float>(Float.class, "progress") {

                public Float get(NavigationIconDrawable object) {
                    return object.getProgress();
                }

                public void set(NavigationIconDrawable object, Float value) {
                    object.setProgress(value);
                }
            };
        }

        /**
         * Holds the most recent animation. Each animate call cancels it and replaces it, so two
         * transitions never run at the same time.
         */
        public ObjectAnimator animator;

        public NavigationIconDrawable(Context context) {
            super(context);
        }

        public void animateToBack() {
            // Skips the call when progress already rounds to 1 and nothing is animating. If an
            // animation toward the menu is running, for example at progress 0.7, it is cancelled
            // and the arrow animation restarts from 0.
            if (Math.round(getProgress()) == 1 && (animator == null || !animator.isRunning())) {
                return;
            }
            // Unmirrored here and mirrored in animateToMenu, so the bars spin one way toward the
            // arrow and the other way back to the menu.
            setVerticalMirror(false);
            if (animator != null) {
                animator.cancel();
            }
            animator = ObjectAnimator.ofFloat(this, PROGRESS, 0f, 1f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.start();
        }

        public void animateToMenu() {
            // Same guard as animateToBack, mirrored: returns only when progress rounds to 0 and no
            // animation is running.
            if (Math.round(getProgress()) == 0 && (animator == null || !animator.isRunning())) {
                return;
            }
            setVerticalMirror(true);
            if (animator != null) {
                animator.cancel();
            }
            animator = ObjectAnimator.ofFloat(this, PROGRESS, 1f, 0f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.start();
        }
    }

    public interface SearchToolbarListener {

        /**
         * Receives only toolbar menu items other than the collapse item. Its return value is
         * passed back to the toolbar as the click result.
         */
        boolean onMenuItemClick(MenuItem item);

        /**
         * Called at the end of setCollapsed, after the title, menu item, edit text fade and icon
         * have been switched.
         */
        void onCollapsedChanged(boolean collapsed);

        void onNavigationClicked();

        void onFocusGained();

        void onFocusLost();

        /**
         * Called on every text change, including programmatic ones from setQuery and clearText.
         */
        void onQueryChanged(String query);

        /**
         * Called for the four IME submit actions, or from setQuery when submit is true.
         */
        void onQuerySubmitted(String query);

        /**
         * Called only when the extra button is showing the voice icon; the clear icon is handled
         * internally.
         */
        void onAdditionalClicked();
    }

    /**
     * Parcelable state for the view's mode flags and toolbar texts. The read order in the Parcel
     * constructor must match the write order in writeToParcel: two bytes, then two strings.
     */
    public static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public boolean arrowOnly;
        public boolean collapsible;
        public String title;
        public String subtitle;

        public SavedState(Parcel in) {
            super(in);
            // Booleans are stored as single bytes, where any nonzero value reads back as true.
            arrowOnly = in.readByte() != 0;
            collapsible = in.readByte() != 0;
            title = in.readString();
            subtitle = in.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (arrowOnly ? 1 : 0));
            out.writeByte((byte) (collapsible ? 1 : 0));
            out.writeString(title);
            out.writeString(subtitle);
        }
    }

    /**
     * Static bridges used by the anonymous TextWatcher in init to refresh the buttons and reach
     * the current listener.
     */
    public static void notifyTextChanged(com.zendelix.showcase.framework.views.SearchToolbar searchToolbar) {
        searchToolbar.updateButtons();
    }

    public static com.zendelix.showcase.framework.views.SearchToolbar.SearchToolbarListener getListener(com.zendelix
                                                                                                                      .showcase.framework.views.SearchToolbar
                                                                                                                      searchToolbar) {
        return searchToolbar.listener;
    }

    public ImageView navigationView;
    public Toolbar toolbar;
    public SearchToolbarEditText editText;
    public ProgressBar progressBar;
    public ImageView additionalView;
    public NavigationIconDrawable navigationIcon;

    /**
     * True while the edit text holds focus. It is set and cleared only in onFocusChange.
     */
    public boolean active;
    /**
     * Armed on focus gain and on each touch-down while active. handleBackKey consumes it to let
     * one back press pass through.
     */
    public boolean pendingTouch;
    /**
     * When true, isCollapseItemVisible reports true without looking at the menu. setMenu resets it
     * to false.
     */
    public boolean menuInflated;
    /**
     * Set once in init, from whether any activity handles the speech recognition intent. It
     * decides whether the mic button is shown.
     */
    public boolean hasVoiceInput;
    public boolean arrowOnly;
    public boolean collapsible;

    /**
     * Last title and subtitle requested by callers. They appear on the toolbar only while
     * collapsed, and setCollapsed writes them back on collapse.
     */
    public String toolbarTitle;
    public String toolbarSubtitle;

    public SearchToolbarListener listener;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Does nothing unless collapsible. Collapsing shows the collapse item, which
     * isCollapseItemVisible then reads as the collapsed state. Expanding hides that item before
     * calling expand(), so expand() takes its requestFocus branch instead of calling back into
     * setCollapsed(false).
     */
    private void setCollapsed(boolean collapsed) {
        if (!collapsible) {
            return;
        }

        if (collapsed) {
            // A non-empty query becomes the collapsed title, and tapping it expands again. With
            // empty text, the stored title shows and the tap does nothing.
            if (editText.getText() != null && editText.getText().length() > 0) {
                toolbar.setTitle(editText.getText());
                toolbar.setOnClickListener(this::onCollapsedClick);
            } else {
                toolbar.setTitle(toolbarTitle);
                toolbar.setOnClickListener(null);
            }

            toolbar.setSubtitle(toolbarSubtitle);

            if (toolbar.getMenu() != null && toolbar.getMenu()
                    .findItem(R.id.search_toolbar_collapse_item) != null) {
                toolbar.getMenu()
                        .findItem(R.id.search_toolbar_collapse_item)
                        .setVisible(true);
            }

            // The edit text fades to transparent and is set to GONE only after the fade ends, so
            // it stays visible during the animation.
            editText.animate()
                    .alpha(0.0f)
                    .withEndAction(this::hideEditText)
                    .start();

            if (!arrowOnly) {
                navigationIcon.animateToMenu();
                navigationView.setContentDescription(getContext().getString(R.string.accessibility_menu));
            }
        } else {
            toolbar.setTitle("");
            toolbar.setSubtitle("");
            toolbar.setOnClickListener(null);

            if (toolbar.getMenu() != null && toolbar.getMenu()
                    .findItem(R.id.search_toolbar_collapse_item) != null) {
                toolbar.getMenu()
                        .findItem(R.id.search_toolbar_collapse_item)
                        .setVisible(false);
            }

            // The edit text becomes VISIBLE before the fade-in starts, so its alpha change is
            // seen.
            editText.animate()
                    .alpha(1.0f)
                    .withStartAction(this::showEditText)
                    .start();

            if (!arrowOnly) {
                navigationIcon.animateToBack();
                navigationView.setContentDescription(getContext().getString(R.string.back));
            }

            expand();
        }

        if (listener != null) {
            listener.onCollapsedChanged(collapsed);
        }
    }

    /**
     * Installed as the edit text's pre-IME key listener. Returning true consumes the back release
     * and collapses the bar. The check runs only on ACTION_UP, so the down event always passes
     * through.
     */
    public final boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && active) {
            // the first back press after gaining focus or a touch is left to the system
            if (pendingTouch) {
                pendingTouch = false;
                return false;
            } else if (isOnScreen()) {
                collapse();
                return true;
            }
        }

        return false;
    }

    public final void onCollapsedClick(View v) {
        expand();
    }

    public final void hideEditText() {
        editText.setVisibility(GONE);
    }

    public final void showEditText() {
        editText.setVisibility(VISIBLE);
    }

    /**
     * If collapsed, expands, which in turn calls expand() again and reaches requestFocus.
     * Otherwise it only focuses the edit text, which triggers onFocusChange.
     */
    public void expand() {
        if (collapsible && isCollapseItemVisible()) {
            setCollapsed(false);
        } else {
            editText.requestFocus();
        }
    }

    public void setQuery(String text, boolean submit) {
        // setText fires the TextWatcher, so onQueryChanged runs before any onQuerySubmitted.
        editText.setText(text);

        if (submit && listener != null) {
            listener.onQuerySubmitted(text);
        }
    }

    /**
     * The two predicates are mutually exclusive because one needs text and the other needs empty
     * text. Both are false while the progress bar is shown.
     */
    public final boolean isClearVisible() {
        return (progressBar.getVisibility() == GONE) && editText.length() > 0;
    }

    public final boolean isVoiceVisible() {
        return (progressBar.getVisibility() == GONE) && active && editText.length() == 0;
    }

    /**
     * Exactly one of the toolbar or the extra button owns the trailing slot. The clear or mic
     * state hides the toolbar and its menu. The mic button stays INVISIBLE, rather than GONE, when
     * voice input is unavailable, so the layout keeps its space.
     */
    public final void updateButtons() {
        if (isClearVisible()) {
            toolbar.setVisibility(View.INVISIBLE);
            additionalView.setVisibility(View.VISIBLE);
            additionalView.setImageResource(R.drawable.ic_clear_24dp);
            additionalView.setContentDescription(getContext().getString(R.string.clear_all));
        } else if (isVoiceVisible()) {
            toolbar.setVisibility(View.INVISIBLE);
            additionalView.setImageResource(R.drawable.ic_mic_24dp);
            additionalView.setContentDescription(getContext().getString(R.string.voice_input));
            additionalView.setVisibility(hasVoiceInput ? View.VISIBLE : View.INVISIBLE);
        } else {
            additionalView.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }

        // When the extra button is INVISIBLE, the progress bar shifts by that button's laid-out
        // width, which is 0 before the first layout. When the clear button is shown, the shift is
        // 0.
        progressBar.setTranslationX(additionalView.getVisibility() == View.INVISIBLE ?
                                    additionalView.getWidth() :
                                    0);
    }

    /**
     * Returns null both when there is no toolbar or menu and when the menu has no items.
     */
    public Menu getActionMenu() {
        return toolbar != null && toolbar.getMenu() != null && toolbar.getMenu()
                .size() > 0
               ? toolbar.getMenu()
               : null;
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void clearText() {
        // setQuery runs only when there is text, so clearing an empty field does not fire
        // onQueryChanged. The buttons are refreshed in either case.
        if (editText.getText() != null && editText.getText()
                .length() > 0) {
            setQuery("", false);
        }
        updateButtons();
    }

    /**
     * Clearing focus runs onFocusChange(false), which hides the keyboard and resets `active`. This
     * happens even when setCollapsed returned early because the view is not collapsible.
     */
    public void collapse() {
        setCollapsed(true);

        editText.clearFocus();
    }

    /**
     * Removes every toolbar item. In collapsible mode it then restores only the collapse item.
     */
    public void resetActionMenu() {
        if (toolbar.getMenu() != null) {
            toolbar.getMenu()
                    .clear();

            if (collapsible) {
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }

        updateButtons();
    }

    /**
     * Applies the restored values through the public setters so the views update as well.
     * setCollapsible runs before the title setters, so they see the restored collapsible mode.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        setArrowOnly(ss.arrowOnly);
        setCollapsible(ss.collapsible);
        setToolbarTitle(ss.title);
        setToolbarSubtitle(ss.subtitle);
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.arrowOnly = arrowOnly;
        ss.collapsible = collapsible;
        ss.title = toolbarTitle;
        ss.subtitle = toolbarSubtitle;
        return ss;
    }

    /**
     * After clearing, the collapse item is inflated again before menuRes. Resetting menuInflated
     * makes isCollapseItemVisible read the real item again.
     */
    public void setMenu(int menuRes) {
        if (toolbar.getMenu() != null) {
            toolbar.getMenu()
                    .clear();

            if (collapsible) {
                menuInflated = false;
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }

        toolbar.inflateMenu(menuRes);

        updateButtons();
    }

    /**
     * The collapse item toggles state: when visible (collapsed) it expands, and when hidden it
     * collapses. Unlike collapse(), this path does not clear the edit text's focus.
     */
    public final boolean onMenuItem(MenuItem item) {
        if (collapsible && item.getItemId() == R.id.search_toolbar_collapse_item) {
            setCollapsed(!isCollapseItemVisible());
            return true;
        }

        return listener != null && listener.onMenuItemClick(item);
    }

    public final void init(Context context, AttributeSet attrs) {
        // The layout must be inflated first, because every findViewById below depends on it.
        inflate(context, R.layout.view_search_toolbar, this);

        toolbar = findViewById(R.id.internal_toolbar);
        toolbar.setTitleMarginStart(DimensionUtils.dpToPixelSize(context, 72));

        setLayoutTransition(new LayoutTransition());
        setClickable(true);

        // check for voice input support
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        hasVoiceInput = activities.size() > 0;

        active = false;
        pendingTouch = false;
        arrowOnly = false;

        navigationView = findViewById(R.id.image_navigation);
        additionalView = findViewById(R.id.image_additional);
        editText = findViewById(R.id.search_edit_text);
        progressBar = findViewById(R.id.progress_bar);

        navigationIcon = new NavigationIconDrawable(context);

        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.theme_toolbar_icon_color});
        // The theme attribute colours the icon and the toolbar texts. If the attribute is missing,
        // the default of 0 is used, which is fully transparent.
        int color = styledAttributes.getColor(0, 0);
        navigationIcon.setColor(color);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        styledAttributes.recycle();

        navigationIcon.setBarThickness(DimensionUtils.dpToPixels(context, 1.9f));
        navigationIcon.setBarLength(DimensionUtils.dpToPixels(context, 18));
        navigationIcon.setGapSize(DimensionUtils.dpToPixels(context, 3.1f));

        navigationView.setImageDrawable(navigationIcon);
        navigationView.setContentDescription(getContext().getString(R.string.accessibility_menu));

        navigationView.setOnClickListener(this::onNavigationClick);
        additionalView.setOnClickListener(this::onAdditionalClick);

        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_24dp, 0, 0, 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs before the listener on every edit, so the clear and mic buttons already
                // match the new text when onQueryChanged is called.
                SearchToolbar.notifyTextChanged(SearchToolbar.this);

                if (SearchToolbar.getListener(SearchToolbar.this) != null) {
                    SearchToolbar.getListener(SearchToolbar.this)
                            .onQueryChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable c) {
            }
        });

        editText.setOnEditorActionListener(this::onEditorAction);
        editText.setOnFocusChangeListener(this::onFocusChange);
        editText.setOnTouchListener(this::onEditTouch);
        // SearchToolbarEditText calls handleBackKey before the IME sees the key. A true result
        // stops the key from reaching the IME.
        editText.setOnKeyPreImeListener(this::handleBackKey);

        // Initially `active` is false and the text is empty, so this takes the last branch:
        // toolbar visible and extra button invisible.
        updateButtons();

        if (attrs != null) {
            // Only android:hint is read from XML, and it is applied only when present.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            String hint = array.getString(0);
            if (hint != null) {
                editText.setHint(hint);
            }

            array.recycle();
        }

        toolbar.setOnMenuItemClickListener(this::onMenuItem);
    }

    /**
     * Returns false whenever the view is not collapsible. Otherwise it reports whether the
     * collapse item exists and is visible, which the code uses as "currently collapsed".
     */
    public boolean isCollapseItemVisible() {
        if (!collapsible) {
            return false;
        } else if (menuInflated) {
            return true;
        }

        MenuItem collapseItem = toolbar.getMenu()
                .findItem(R.id.search_toolbar_collapse_item);

        return collapseItem != null && collapseItem.isVisible();
    }

    public void setArrowOnly(boolean arrow) {
        arrowOnly = arrow;

        // The arrow shows when arrowOnly is set or while searching. With both false, the icon
        // returns to the menu bars.
        if (arrowOnly || active) {
            navigationIcon.animateToBack();
            navigationView.setContentDescription(getContext().getString(R.string.back));
        } else {
            navigationIcon.animateToMenu();
            navigationView.setContentDescription(getContext().getString(R.string.accessibility_menu));
        }

        updateButtons();
    }

    /**
     * Turning collapsible on adds the collapse item at most once and hides the edit text at once,
     * with no animation. Alpha 0 lets setCollapsed's later fade-in start from transparent. Turning
     * it off removes the item and restores the edit text directly.
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;

        if (collapsible) {
            if (toolbar.getMenu().findItem(R.id.search_toolbar_collapse_item) == null) {
                toolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
            editText.setVisibility(GONE);
            editText.setAlpha(0f);
        } else {
            toolbar.getMenu()
                    .removeItem(R.id.search_toolbar_collapse_item);
            editText.setAlpha(1f);
            editText.setVisibility(VISIBLE);
        }

        // Reapplies the stored texts, which reach the toolbar only if the bar now counts as
        // collapsed.
        setToolbarTitle(toolbarTitle);
        setToolbarSubtitle(toolbarSubtitle);
    }

    public void setDarkTheme(boolean dark) {
        if (dark) {
            editText.setHintTextColor(getResources().getColor(R.color.oa_gray_9f));
            editText.setTextColor(getResources().getColor(R.color.oa_white));
            progressBar.setBackgroundColor(getResources().getColor(R.color.oa_gray_4b));
        } else {
            // hint uses the toolbar icon color at half alpha
            editText.setHintTextColor(navigationIcon.getColor() & 0xffffff | 0x80000000);
            editText.setTextColor(navigationIcon.getColor());
            progressBar.setBackgroundColor(getResources().getColor(R.color.customer_colors__app_bar));
        }
    }

    /**
     * The width is written into the existing layout params in pixels, so it must be called after
     * the edit text is inflated and has params.
     */
    public void setEditTextWidth(int width) {
        if (editText != null) {
            ViewGroup.LayoutParams params = editText.getLayoutParams();
            params.width = width;
            editText.setLayoutParams(params);
        }
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setImeOptions(int imeOptions) {
        if (editText != null) {
            editText.setImeOptions(imeOptions);
        }
    }

    public void setListener(SearchToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * A visible progress bar makes both button predicates false, so updateButtons shows the
     * toolbar and hides the extra button.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);

        updateButtons();
    }

    /**
     * The value is always stored, but it is pushed to the toolbar only while collapsed. Otherwise
     * setCollapsed(true) applies it later.
     */
    public void setToolbarSubtitle(String subtitle) {
        toolbarSubtitle = subtitle;

        if (collapsible && isCollapseItemVisible()) {
            toolbar.setSubtitle(subtitle);
        }
    }

    public void setToolbarTitle(String title) {
        toolbarTitle = title;

        if (collapsible && isCollapseItemVisible()) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Checks only the view's top-left corner against the display size, with inclusive bounds. For
     * example, a location of (0, -50) returns false.
     */
    public final boolean isOnScreen() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        return loc[0] >= 0 && loc[0] <= screenWidth && loc[1] >= 0 && loc[1] <= screenHeight;
    }

    public boolean isSearchActive() {
        return active;
    }

    public final void onNavigationClick(View v) {
        // During a search, or while collapsible and expanded, the icon acts as back and collapses
        // the bar. Only in other cases does the click reach the listener.
        if (active || (collapsible && !isCollapseItemVisible())) {
            collapse();
        } else if (listener != null) {
            listener.onNavigationClicked();
        }
    }

    public final void onAdditionalClick(View v) {
        // A visible toolbar means neither the clear nor the mic state applies, so the click is
        // ignored.
        if (toolbar.getVisibility() == VISIBLE) {
            return;
        } else if (isClearVisible()) {
            clearText();
        } else if (isVoiceVisible() && listener != null) {
            listener.onAdditionalClicked();
        }
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, search, go and send all count as a submission. Returning true tells the editor the
        // action was consumed, while other actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {
            if (listener != null) {
                listener.onQuerySubmitted(v.getText()
                                                  .toString());
            }

            return true;
        }

        return false;
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Forces the soft keyboard on when focus arrives. The matching hide uses this view's
            // window token when focus leaves.
            InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            if (!arrowOnly) {
                navigationIcon.animateToBack();
                navigationView.setContentDescription(getContext().getString(R.string.back));
            }

            // In collapsible mode, focus is also removed from the toolbar so that it does not hold
            // focus as well.
            if (collapsible) {
                toolbar.clearFocus();
            }

            active = true;
            // Arms the pass-through, so the first back press after focus gain goes to the system
            // instead of collapsing.
            pendingTouch = true;
            if (listener != null) {
                listener.onFocusGained();
            }
        } else {
            if (!arrowOnly) {
                navigationIcon.animateToMenu();
                navigationView.setContentDescription(getContext().getString(R.string.accessibility_menu));
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

            active = false;
            pendingTouch = false;
            if (listener != null) {
                listener.onFocusLost();
            }
        }

        // Runs after `active` changes, so the mic button can appear or disappear as focus changes.
        updateButtons();
    }

    public final boolean onEditTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new tap during a search re-arms the single back-press pass-through.
                if (active) {
                    pendingTouch = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The click is performed on release so that accessibility click handling runs.
                // Returning false lets the edit text still handle the touch itself.
                v.performClick();
                break;
        }

        return false;
    }
}
