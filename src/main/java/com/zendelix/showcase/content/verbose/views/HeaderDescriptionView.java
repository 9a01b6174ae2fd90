/*
 * Shows a header with short and long HTML descriptions, an optional top divider and a bottom
 * margin. Every part starts hidden and is revealed as content arrives. Setting a description shows
 * its text, the bottom margin and, if the header already has text, the header; it also
 * re-evaluates the divider. The divider needs showTopSeparator together with either some
 * description text or a forced update. Clicks on the view are also passed to both description
 * texts.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.BaseFragment;

import app.action2.ActionRequest;

import androidx.core.content.ContextCompat;

import app.menu.Navigator;

import app.shell.StyleableIds;

import app.ui.fragments.TextViewHelper;

/**
 * Show detail texts for longer texts (short description and long description)
 */
public class HeaderDescriptionView extends LinearLayout {

    public TextView headerText;
    public TextView longDescriptionText;
    public TextView shortDescriptionText;
    public boolean showTopSeparator;
    public View dividerView;
    public View bottomMarginView;

    public HeaderDescriptionView(Context context) {
        super(context);
        initView(context, null);
    }

    /**
     * Wraps the target in an ActionRequest.Config and navigates from the given fragment.
     */
    public static void openInfoPage(BaseFragment fragment, Navigator.NavigationTarget target, View view) {
        ActionRequest.Config request = new ActionRequest.Config(target);
        Navigator.navigate(fragment, request);
    }

    public HeaderDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Example: with showTopSeparator true and no description, the divider is hidden unless
     * manualUpdate is true, which shows it even without text. With showTopSeparator false it is
     * always hidden.
     */
    public final void updateTopSeparator(boolean manualUpdate) {
        if (showTopSeparator && (hasDescription() || manualUpdate)) {
            setTopSeparatorVisibility(View.VISIBLE);
        } else {
            setTopSeparatorVisibility(View.GONE);
        }
    }

    public boolean hasDescription() {
        return TextViewHelper.hasText(longDescriptionText) || TextViewHelper.hasText(shortDescriptionText);
    }

    public final void initView(Context context, AttributeSet attrs) {

        inflate(context, R.layout.view_header_description, this);
        setOrientation(LinearLayout.VERTICAL);

        dividerView = findViewById(R.id.divider_view);
        headerText = (TextView) findViewById(R.id.text_description_header);
        shortDescriptionText = (TextView) findViewById(R.id.text_description_short);
        longDescriptionText = (TextView) findViewById(R.id.text_description_long);
        bottomMarginView = findViewById(R.id.bottom_margin_view);

        // Every part is hidden at runtime and shown as content is set, while the layout preview
        // keeps them visible.
        if (!isInEditMode()) {
            dividerView.setVisibility(GONE);
            headerText.setVisibility(GONE);
            shortDescriptionText.setVisibility(GONE);
            longDescriptionText.setVisibility(GONE);
            bottomMarginView.setVisibility(GONE);
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.headerDescriptionAttrs);
            // The indices must match the order of StyleableIds.headerDescriptionAttrs: 1 is the
            // header, 0 the long description and 2 the short description. All values are read
            // before recycle.
            String headerTextString = a.getString(1);
            String longDescriptionTextString = a.getString(0);
            String shortDescriptionTextString = a.getString(2);
            a.recycle();
            if (headerTextString != null) {
                // A header given in XML is shown at once, unlike one set through setHeader.
                setHeaderText(headerTextString, true);
            }
            if (longDescriptionTextString != null) {
                setDescription(longDescriptionTextString);
            }
            if (shortDescriptionTextString != null) {
                setShortDescription(shortDescriptionTextString);
            }
        }

    }

    /**
     * A resource id of 0 clears the text. Visibility is only ever raised here; with show false or
     * empty text, the current state is kept.
     */
    public void setHeaderResource(int resourceId, boolean show) {
        if (resourceId != 0) {
            headerText.setText(resourceId);
        } else {
            headerText.setText(null);
        }
        if (show && headerText.getText() != null && headerText.getText().length() > 0) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setHeaderText(String text, boolean show) {
        headerText.setText(text);
        // A null or empty text leaves the header's visibility unchanged even when show is true.
        if (show && text != null && !text.isEmpty()) {
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setInfoButton(BaseFragment fragment, Navigator.NavigationTarget target) {

        // Does nothing without a fragment. Otherwise it puts an info icon at the end of the header
        // and makes a tap on the header navigate to the target.
        if (fragment != null && headerText != null) {
            headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_info_blue_gray_24dp), null);
            headerText.setOnClickListener(view -> openInfoPage(fragment, target, view));
        }
    }

    public void setSeparatorEnabled(boolean enabled) {
        setSeparatorEnabledNow(enabled, false);
    }

    /**
     * forceUpdate is passed as manualUpdate, so true shows the divider even before any description
     * exists.
     */
    public void setSeparatorEnabledNow(boolean enabled, boolean forceUpdate) {
        showTopSeparator = enabled;
        updateTopSeparator(forceUpdate);
    }

    public void setDescription(String description) {
        // Everything below runs only when TextViewHelper.setHtmlText returns true; otherwise
        // visibility stays as it was.
        if (TextViewHelper.setHtmlText(longDescriptionText, description)) {
            TextViewHelper.setupLinks(longDescriptionText);
            longDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(View.VISIBLE);
            updateTopSeparator(false);
            // This is how a header set with setHeader, and so left hidden, appears once a
            // description arrives.
            if (TextViewHelper.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sets the header without showing it; it appears only when a description is later set.
     */
    public void setHeader(int resourceId) {
        setHeaderResource(resourceId, false);
    }

    public void setHeader(String header) {
        setHeaderText(header, false);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Passed to the description texts too, so taps on them reach l and not only taps on the
        // container.
        longDescriptionText.setOnClickListener(l);
        shortDescriptionText.setOnClickListener(l);
    }

    public void setShortDescription(String description) {
        if (TextViewHelper.setHtmlText(shortDescriptionText, description)) {
            TextViewHelper.setupLinks(shortDescriptionText);
            shortDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(View.VISIBLE);
            updateTopSeparator(false);
            if (TextViewHelper.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    public void setTopSeparatorVisibility(int visibility) {
        if (dividerView != null) {
            dividerView.setVisibility(visibility);
        }
    }
}
