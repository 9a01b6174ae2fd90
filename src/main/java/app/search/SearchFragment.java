/*
 * Hosts a SearchToolbar configured from creation arguments and relays its events to a
 * SearchFragmentListener as SearchState changes, menu clicks and queries. Each typed text change
 * reaches the listener as a submitted query unless AppConfig ignores it. Explicit submissions go
 * first to the app config, which may consume them by collapsing and clearing the search. The voice
 * button launches speech recognition and feeds the top result back through submitQuery. arrowOnly
 * is read in onCreate from saved state or arguments before onCreateView applies it.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.binding.LayoutHolder;
import app.shell.AppConfig;
import com.zendelix.gozo.R;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.List;

public class SearchFragment extends BaseFragment implements SearchToolbar.SearchToolbarListener {

    public interface SearchFragmentListener {

        void onSearchStateChanged(@NonNull SearchFragment fragment, @NonNull SearchState searchState);

        boolean onMenuItemClick(MenuItem item);

        void onQuerySubmitted(@NonNull SearchFragment fragment, @NonNull String text);

    }

    /**
     * Emitted as follows: OPEN on focus gained, CLOSE on focus lost, MENU on navigation click, and
     * COLLAPSED or EXPANDED when the collapse state changes.
     */
    public enum SearchState {
        OPEN,
        CLOSE,
        MENU,
        COLLAPSED,
        EXPANDED
    }

    /**
     * Null until onCreateView. submitQuery and the handled branch of onQuerySubmitted need it to
     * be set.
     */
    public SearchToolbar searchToolbar;

    /**
     * Set in onCreate and written back in onSaveInstanceState under the argument's own key, so the
     * current value survives recreation.
     */
    public boolean arrowOnly;

    /**
     * Each callback checks for null, so events are dropped while no listener is set.
     */
    @RestoredField
    public SearchFragmentListener listener;

    /**
     * Instantiates the SearchFragment.
     *
     * @param hint         hint used in the search layout
     * @param toolbarTitle title used in the toolbar
     * @param arrowOnly    whether the toolbar shows only the arrow
     * @param darkTheme    whether the dark theme should be used
     * @param collapsible  whether the search bar is collapsible or not
     */
    public static SearchFragment newInstance(String hint, String toolbarTitle, boolean arrowOnly,
            boolean darkTheme, boolean collapsible) {
        Bundle args = new Bundle();
        // Null hint and title are left out. onCreateView calls setHint only when the key exists,
        // so the toolbar keeps its own default hint.
        if (hint != null) {
            args.putString("hint", hint);
        }
        if (toolbarTitle != null) {
            args.putString("toolbar_title", toolbarTitle);
        }

        args.putBoolean("arrow_only", arrowOnly);
        args.putBoolean("dark_theme", darkTheme);
        args.putBoolean("collapsible_search_bar", collapsible);

        final SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        final boolean darkTheme;
        if (getArguments() != null && getArguments()
                .getBoolean("dark_theme", false)) {
            darkTheme = true;
        } else {
            darkTheme = false;
        }
        // The inflater is cloned with a theme wrapper so that the layout inflates under the dark
        // or regular theme chosen by the argument.
        final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_search,
                inflater.cloneInContext(
                        new ContextThemeWrapper(inflater.getContext(),
                                darkTheme ? R.style.AppThemeDark
                                        : com.zendelix.sdk.R.style.AppTheme)),
                container);

        searchToolbar = (SearchToolbar) layoutHolder.findView(R.id.search_view);
        searchToolbar.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchToolbar.setArrowOnly(arrowOnly);
        searchToolbar.setToolbarTitle(
                getArguments() != null ? getArguments().getString("toolbar_title", null)
                        : null);
        searchToolbar.setCollapsible(
                getArguments() != null && getArguments().getBoolean("collapsible_search_bar",
                        false));
        if (getArguments() != null && getArguments().containsKey("hint")) {
            searchToolbar.setHint(getArguments().getString("hint", ""));
        }
        searchToolbar.setDarkTheme(darkTheme);
        searchToolbar.setListener(this);

        return layoutHolder.getView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key as the argument, so onCreate reads it the same way from either
        // bundle.
        outState.putBoolean("arrow_only", arrowOnly);

        super.onSaveInstanceState(outState);
    }

    /**
     * Lets onActivityResult pick out the speech recognition result from any other results.
     */
    private static final int VOICE_SEARCH_REQUEST_CODE = 12;

    private void startVoiceSearch() {
        // Requests free-form speech with a single result, which is the only one onActivityResult
        // uses.
        final Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk_now));
        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        startActivityForResult(voiceIntent, VOICE_SEARCH_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_SEARCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                final List<String> texts =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // Only the first non-empty result is used; cancelled or empty recognitions change
                // nothing.
                if (texts != null && texts.size() > 0) {
                    final String text = texts.get(0);
                    if (!TextUtils.isEmpty(text) && searchToolbar != null) {
                        // Posted to the toolbar's queue so that the query is set after result
                        // delivery returns.
                        searchToolbar.post(() -> submitQuery(text));
                    }
                }
            }
        }
    }

    @Override
    public void onQueryChanged(String newQuery) {
        // Every accepted edit reaches the listener as a submission, not only the final text.
        if (AppConfig.shouldIgnoreQuery(newQuery)) {
            return;
        }

        if (listener != null) {
            listener.onQuerySubmitted(this, newQuery);
        }
    }

    @Override
    public void onQuerySubmitted(String newQuery) {
        // Let the app handle the query directly if it can
        final AppConfig appConfig = OAApplication.getAppConfig(getContext());
        if (appConfig != null && appConfig.handleQuery(newQuery, this)) {
            collapseSearch();
            searchToolbar.clearText();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onAdditionalClicked() {
        startVoiceSearch();
    }

    public void clearQuery() {
        if (searchToolbar != null) {
            searchToolbar.clearText();
        }
    }

    public void collapseSearch() {
        // Does nothing unless the view exists and the search is active.
        if (isSearchExpanded()) {
            searchToolbar.collapse();
        }
    }

    public void resetActionMenu() {
        if (searchToolbar != null) {
            searchToolbar.resetActionMenu();
        }
    }

    public void setToolbarIndicator(int menuResId) {
        if (searchToolbar != null) {
            searchToolbar.setMenu(menuResId);
        }
    }

    public boolean isSearchExpanded() {
        return searchToolbar != null && searchToolbar.isSearchActive();
    }

    public final void submitQuery(String query) {
        // Needs onCreateView to have run, since the toolbar is used without a null check.
        searchToolbar.setQuery(query, true);
    }

    public void expandSearch() {
        if (searchToolbar != null) {
            searchToolbar.expand();
        }
    }

    public void showProgress(boolean show) {
        if (searchToolbar != null) {
            searchToolbar.setProgressVisible(show);
        }
    }

    @Override
    public void onNavigationClicked() {
        if (listener != null) {
            listener.onSearchStateChanged(this, SearchState.MENU);
        }
    }

    @Override
    public void onFocusLost() {
        // Focus loss is reported only while resumed, so no CLOSE event fires during pause or
        // teardown.
        if (isResumed() && listener != null) {
            listener.onSearchStateChanged(this, SearchState.CLOSE);
        }
    }

    @Override
    public void onFocusGained() {
        // OPEN is not reported while the fragment is detached, being removed or after its state
        // was saved.
        if (!isDetached() && !isRemoving() && !isStateSaved() && listener != null) {
            listener.onSearchStateChanged(this, SearchState.OPEN);
        }
    }

    @Override
    public void onCollapsedChanged(boolean isCollapsed) {
        if (listener != null) {
            listener.onSearchStateChanged(this,
                    isCollapsed ? SearchState.COLLAPSED : SearchState.EXPANDED);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reports false, meaning not handled, when no listener is set.
        return listener != null && listener.onMenuItemClick(item);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Saved state takes precedence over the creation argument.
        if (b != null) {
            arrowOnly = b.getBoolean("arrow_only", false);
        } else {
            arrowOnly = getArguments() != null && getArguments().getBoolean("arrow_only", false);
        }
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before pausing; requireActivity throws if the fragment is not
        // attached.
        final FragmentActivity activity = requireActivity();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getView();
            if (view != null) {
                // Flag 0 hides the keyboard unconditionally.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.onPause();
    }
}
