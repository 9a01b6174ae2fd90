/*
 * Shows a header made of a title, a subtitle and an optional button, then a child
 * SnippetListFragment, then an optional large button, all set up from the arguments Bundle. The
 * Builder writes header keys into the same Bundle that SnippetListFragment.Builder produces, so
 * onCreateView reads the header options and builds the child from one set of arguments. The
 * fragment listens to the child for data loads, item clicks, current-item changes and footer
 * clicks. On a load it updates its own visibility, count subtitle and large button, and it passes
 * each event on to the matching optional delegate. setSnippets and updateVisibility depend on
 * onCreateView having set childGallery and the auto-hide flag.
 */
package app.gallery2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.StandardButton;

import java.util.List;

import app.binding.LayoutHolder;
import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.duration.ResourceTextBuilder;
import app.models.PagedResult;
import app.ui.fragments.TextViewHelper;
import app.extensions.FragmentExtensionsKt;
import app.gallery2.SnippetListFragment.DataLoadedListener;
import app.gallery2.SnippetListFragment.FooterActionListener;
import app.gallery2.SnippetListFragment.OnCurrentItemChangedListener;
import app.gallery2.SnippetListFragment.OnItemClickListener;

public class SnippetGalleryFragment extends BaseFragment implements SnippetListFragment.DataLoadedListener,
        SnippetListFragment.OnItemClickListener, SnippetListFragment.OnCurrentItemChangedListener,
        SnippetListFragment.FooterActionListener {

    public interface HeaderActionListener {

        void onHeaderButtonClicked(SnippetGalleryFragment fragment);

        void onLargeButtonClicked(SnippetGalleryFragment fragment);
    }

    /**
     * Found or created in onCreateView; stays null before that, or if no transaction could run
     * there.
     */
    public SnippetListFragment childGallery;
    /**
     * Set in onCreateView and overwritten with the result count on each data load when
     * showCountSubtitle is on.
     */
    public TextView subtitleView;

    /**
     * Every delegate is optional; a child event is forwarded only when its delegate is set.
     */
    @BaseFragment.Delegation
    public DataLoadedListener countListener;

    @BaseFragment.Delegation
    public OnItemClickListener clickListener;

    @BaseFragment.Delegation
    public OnCurrentItemChangedListener selectedListener;

    @BaseFragment.Delegation
    public HeaderActionListener headerListener;

    @BaseFragment.Delegation
    public FooterActionListener footerActionListener;

    public boolean showCountSubtitle;
    public FrameLayout largeButtonContainer;
    /**
     * Resolved in onCreateView, where a non-zero text resource id wins over the plain string; null
     * means no large button.
     */
    public String largeButtonText;
    public boolean autoHideIfEmpty;
    public boolean headerWithoutPadding;
    public boolean showDividerAtBottom;

    public SnippetGalleryFragment() {
        super();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Generic over the concrete builder T so every setter returns the subclass type through
     * self(), letting subclasses chain their own setters.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends BaseFragment> {


        public String title;
        public String subtitle;

        @DrawableRes
        public int iconResId = 0;
        public boolean showCountAsSubtitle = false;
        public boolean showButton = false;

        public int showAllButtonTextResId = 0;
        public boolean autoHideIfEmpty = false;
        public boolean largePadding = false;
        /**
         * The value -1 means no limit: setSnippets then passes every item, and in onDataLoaded any
         * size exceeds it, so the large button stays visible.
         */
        public int maxVisibleCount = -1;
        /**
         * Null means the color is taken from the display builder when toBundle runs.
         */
        public Integer backgroundColorResId = null;
        public int largeButtonTextResId = 0;
        public String largeButtonText = null;
        public boolean showDivider = false;
        /**
         * Has no setter here; it changes only by direct field access or in a subclass.
         */
        public boolean boldBlackSubtitle = false;

        /**
         * Supplies the base arguments Bundle that toBundle adds the header keys to.
         */
        public SnippetListFragment.Builder display = SnippetListFragment.newBuilder();

        /**
         * Must not be null, because toBundle unboxes it into putBoolean.
         */
        public Boolean showHeaderWithoutPadding = false;

        public T setTitle(String title) {
            this.title = title;
            return self();
        }

        public T setIconResId(@DrawableRes int resId) {
            this.iconResId = resId;
            return self();
        }

        public T setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return self();
        }

        public T setShowCountAsSubtitle(boolean show) {
            this.showCountAsSubtitle = show;
            return self();
        }

        public T setShowButton(boolean show) {
            this.showButton = show;
            return self();
        }

        public T setShowAllButtonTextResId(int resId) {
            this.showAllButtonTextResId = resId;
            return self();
        }

        public T setMaxVisibleCount(int maxVisibleCount) {
            this.maxVisibleCount = maxVisibleCount;
            return self();
        }

        public T setAutoHideIfEmpty(boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return self();
        }

        public T setLargePadding(boolean padding) {
            largePadding = padding;
            return self();
        }

        public T setBackgroundColorResId(@ColorRes int resId) {
            backgroundColorResId = resId;
            return self();
        }

        public T setLargeButtonTextResId(int largeButtonTextResId) {
            this.largeButtonTextResId = largeButtonTextResId;
            return self();
        }

        public T setLargeButtonText(String largeButtonText) {
            this.largeButtonText = largeButtonText;
            return self();
        }

        public T setShowHeaderWithoutPadding(Boolean showHeaderWithoutPadding) {
            this.showHeaderWithoutPadding = showHeaderWithoutPadding;
            return self();
        }

        public T setShowDivider(boolean show) {
            this.showDivider = show;
            return self();
        }

        public T setDisplay(SnippetListFragment.Builder builder) {
            display = builder;
            return self();
        }

        public abstract T self();

        public Bundle toBundle() {
            // Starting from the display builder's arguments lets onCreateView build the child
            // SnippetListFragment from the very same Bundle.
            Bundle arguments = display.buildArguments();
            arguments.putString("header_title", title);
            arguments.putInt("title_icon_res_id", iconResId);
            arguments.putString("header_subtitle", subtitle);
            arguments.putBoolean("show_count_as_subtitle", showCountAsSubtitle);
            arguments.putBoolean("header_show_button", showButton);
            arguments.putInt("show_all_button_text_res_id", showAllButtonTextResId);
            arguments.putInt("max_visible_count", maxVisibleCount);
            arguments.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
            // Fills the field itself when unset, so a second toBundle call reuses the color
            // resolved the first time.
            if (backgroundColorResId == null) {
                backgroundColorResId = display.resolveBackgroundColor();
            }
            arguments.putInt("background_color_res_id", backgroundColorResId);
            arguments.putInt("large_button_text_res_id", largeButtonTextResId);
            arguments.putString("large_button_text", largeButtonText);
            arguments.putBoolean("use_large_header_padding", largePadding);
            arguments.putBoolean("show_header_without_padding", showHeaderWithoutPadding);
            arguments.putBoolean("show_divider_at_bottom", showDivider);
            arguments.putBoolean("bold_black_subtitle", boldBlackSubtitle);
            return arguments;
        }
    }

    public static class Builder extends BaseBuilder<Builder, SnippetGalleryFragment> {

        @Override
        public Builder self() {
            return this;
        }

        public SnippetGalleryFragment build() {
            SnippetGalleryFragment fragment = new SnippetGalleryFragment();
            fragment.setArguments(toBundle());
            return fragment;
        }
    }

    private void onHeaderButtonClick(View view) {
        if (headerListener != null) {
            headerListener.onHeaderButtonClicked(this);
        }
    }

    private void onLargeButtonClick(View view) {
        if (headerListener != null) {
            headerListener.onLargeButtonClicked(this);
        }
    }

    @Override
    public void onDataLoaded(SnippetListFragment fragment, PagedResult<OoiSnippet> pagedResult) {
        // Visibility follows the full element list, so an empty result hides the fragment when
        // auto hiding is on.
        updateVisibility(pagedResult.getAllElements());
        if (showCountSubtitle && subtitleView != null) {
            // The count replaces any subtitle text given in the arguments.
            subtitleView.setText(ResourceTextBuilder.createWithQuantity(requireContext(),
                    R.plurals.results_quantity, pagedResult.getAllElements().size()).getText());
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (largeButtonContainer != null && largeButtonText != null) {
            // With max_visible_count 5, six elements show the large button and five hide it; with
            // the default -1 any count, even zero, shows it.
            int maxVisibleCount = getArguments() == null ? -1 : getArguments().getInt("max_visible_count", -1);
            if (pagedResult.getAllElements().size() > maxVisibleCount) {
                largeButtonContainer.setVisibility(View.VISIBLE);
            }
            else {
                largeButtonContainer.setVisibility(View.GONE);
            }
        }

        // The delegate is called last, after this fragment's own views are updated.
        if (countListener != null) {
            countListener.onDataLoaded(fragment, pagedResult);
        }
    }

    @Override
    public void onFooterClicked(SnippetListFragment childFragment) {
        if (footerActionListener != null) {
            footerActionListener.onFooterClicked(childFragment);
        }
    }

    /**
     * @return true if auto hiding is enabled and the fragment was hidden because the given list is empty.
     */
    public final boolean updateVisibility(@Nullable List<OoiSnippet> snippets) {
        // Without auto hiding, or before a view exists, visibility is left alone and false is
        // returned.
        if (autoHideIfEmpty) {
            View view = getView();
            if (view != null) {
                // A null list is not treated as empty, so it never hides the view and makes it
                // visible again when auto hiding is on. A fragment its parent hid stays hidden:
                // only the parent's show() reveals it.
                if (snippets != null && snippets.isEmpty()) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                else if (!isHidden()) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(SnippetListFragment fragment, OoiSnippet snippet) {
        if (clickListener != null) {
            clickListener.onItemClick(fragment, snippet);
        }
    }

    /**
     * Passes the given {@link OoiSnippet}s to the contained gallery, limited to {@code max_visible_count}
     * if that is set. If auto hiding is enabled and the list is empty, this fragment is hidden instead.
     *
     * @param snippets a collection of {@link OoiSnippet} to display in the gallery.
     */
    public void setSnippets(List<OoiSnippet> snippets) {
        // updateVisibility runs first, and if it hid the fragment for an empty list the child
        // keeps its previous items; a null list only makes the fragment visible again and sets
        // nothing.
        if (childGallery != null && !updateVisibility(snippets) && snippets != null) {
            int maxVisibleCount = getArguments() == null ? -1 : getArguments().getInt("max_visible_count", -1);
            // With limit 3 and five snippets, the first three are passed as a subList view backed
            // by the caller's list; with limit 10 and five snippets, all five are passed.
            if (maxVisibleCount != -1) {
                childGallery.setItems(snippets.subList(0, Math.min(maxVisibleCount, snippets.size())));
            }
            else {
                childGallery.setItems(snippets);
            }
        }
    }

    /**
     * Releases the view model of the contained gallery.
     */
    public void refreshGallery() {
        if (childGallery != null) {
            childGallery.releaseViewModel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_ooi_snippets_gallery, inflater, container);
        ViewGroup headerLayout = holder.findView(R.id.header_layout);
        TextView titleView = holder.findView(R.id.header_text_title);
        subtitleView = holder.findView(R.id.header_text_subtitle);
        TextView headerButton = holder.findView(R.id.header_button);
        largeButtonContainer = holder.findView(R.id.large_button_container);
        StandardButton largeButton = holder.findView(R.id.large_button);
        final View divider = holder.findView(R.id.divider);
        // Reset before reading the arguments so a recreated view does not keep these flags from an
        // earlier one.
        showCountSubtitle = false;
        headerWithoutPadding = false;

        String title = null;
        int titleIconResId = 0;
        String subtitle = null;
        // These defaults apply only when there are no arguments at all; with arguments, a missing
        // key falls back to the default in its get call, which is false for the large header
        // padding.
        boolean showHeaderButton = true;
        int showAllButtonTextResId = 0;
        boolean largePadding = true;
        int backgroundColorResId = 0;
        boolean boldBlackSubtitle = false;
        if (getArguments() != null) {
            title = getArguments().getString("header_title");
            titleIconResId = getArguments().getInt("title_icon_res_id", 0);
            subtitle = getArguments().getString("header_subtitle");
            showCountSubtitle = getArguments().getBoolean("show_count_as_subtitle", false);
            showHeaderButton = getArguments().getBoolean("header_show_button", true);
            showAllButtonTextResId = getArguments().getInt("show_all_button_text_res_id", 0);
            autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
            largePadding = getArguments().getBoolean("use_large_header_padding", false);
            backgroundColorResId = getArguments().getInt("background_color_res_id", 0);
            int textResId = getArguments().getInt("large_button_text_res_id", 0);
            // A text resource id takes precedence over the plain string argument.
            largeButtonText = textResId != 0
                    ? getString(textResId)
                    : getArguments().getString("large_button_text", null);
            headerWithoutPadding = getArguments().getBoolean("show_header_without_padding", false);
            showDividerAtBottom = getArguments().getBoolean("show_divider_at_bottom", false);
            boldBlackSubtitle = getArguments().getBoolean("bold_black_subtitle", false);
        }

        TextViewHelper.setTrimmedTextOrHide(titleView, title);
        if (titleIconResId != 0) {
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(titleIconResId, 0, 0, 0);
        }
        // The subtitle is set as HTML with links, and the helper may hide the view, which the
        // header check further down relies on.
        TextViewHelper.setHtmlTextAndLinks(subtitleView, subtitle);

        if (boldBlackSubtitle) {
            subtitleView.setTypeface(Typeface.DEFAULT_BOLD);
            subtitleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
        }

        // Adds 16dp above the title and below the subtitle, keeping their other padding.
        if (largePadding) {
            int padding = DimensionUtils.dpToPixelSize(requireContext(), 16.0f);
            titleView.setPadding(titleView.getPaddingLeft(), padding, titleView.getPaddingRight(), titleView.getPaddingBottom());
            subtitleView.setPadding(subtitleView.getPaddingLeft(), subtitleView.getPaddingTop(), subtitleView.getPaddingRight(), padding);
        }

        SnippetListFragment.Builder displayArguments = SnippetListFragment.newBuilderFrom(getArguments());
        int maxVisibleCount = displayArguments.getMaxVisibleItems();
        int displayMode = displayArguments.getDisplayMode();
        // Display modes 1, 2, 10 and 11 count as linear here; the header button is shown for those
        // or whenever a visible-count limit is set, and only if the arguments allow it.
        boolean isLinear = displayMode == 2 || displayMode == 1 || displayMode == 10 || displayMode == 11;
        if (showHeaderButton && (maxVisibleCount != -1 || isLinear)) {
            if (showAllButtonTextResId != 0) {
                headerButton.setText(showAllButtonTextResId);
            }
            headerButton.setOnClickListener(this::onHeaderButtonClick);
            // With no title, the subtitle is anchored below the header button in the
            // RelativeLayout.
            if (titleView.getVisibility() == View.GONE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.header_button);
                subtitleView.setLayoutParams(params);
            }
        }
        else {
            headerButton.setVisibility(View.GONE);
        }

        if (largeButtonText != null) {
            largeButtonContainer.setVisibility(View.VISIBLE);
            largeButton.setOnClickListener(this::onLargeButtonClick);
            largeButton.setText(largeButtonText);
        }
        else {
            largeButtonContainer.setVisibility(View.GONE);
        }

        // The whole header is removed only when all three of its parts are gone.
        if (titleView.getVisibility() == View.GONE && subtitleView.getVisibility() == View.GONE &&
                headerButton.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.GONE);
        }
        if (backgroundColorResId != 0) {
            holder.getView().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorResId));
        }

        divider.setVisibility(showDividerAtBottom ? View.VISIBLE : View.GONE);

        // Reuses a child the fragment manager restored; otherwise a new one is built from the same
        // arguments and committed with commitNow so it is attached before this method returns.
        // When canExecuteTransaction is false, childGallery stays null and setSnippets does
        // nothing.
        childGallery = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (childGallery == null && FragmentExtensionsKt.canExecuteTransaction(this)) {
            childGallery = SnippetListFragment.newBuilderFrom(getArguments()).build();
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, childGallery).commitNow();
        }

        // Drops only the start padding of the title row and keeps its top, end and bottom padding.
        if (headerWithoutPadding) {
            LinearLayout headerTitleLayout = holder.findView(R.id.header_text_title_layout);
            if (headerTitleLayout != null) {
                headerTitleLayout.setPaddingRelative(0, headerTitleLayout.getPaddingTop(),
                        headerTitleLayout.getPaddingEnd(), headerTitleLayout.getPaddingBottom());
            }
        }

        return holder.getView();
    }

    @Override
    public void onCurrentItemChanged(SnippetListFragment fragment, OoiSnippet o, int currentIndex) {
        if (selectedListener != null) {
            selectedListener.onCurrentItemChanged(fragment, o, currentIndex);
        }
    }

}
