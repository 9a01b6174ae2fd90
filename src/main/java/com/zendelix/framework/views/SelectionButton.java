/*
 * Builds a vertical layout: a horizontal row with a start image, a weighted title and sub-text
 * column, a value text and an end image, sitting above a thin divider. The image and value setters
 * show their views only when given a non-zero resource, a non-null drawable or non-empty text; the
 * title is always shown. The whole view is clickable with the theme's selectable background, while
 * the end image can take its own click.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * A list row: optional start image, title with sub text below, value or count text and an end icon at
 * the end, and a divider line at the bottom.
 */
public class SelectionButton extends LinearLayout {

    private final ImageView startImageView;
    private final TextView titleView;
    private final TextView subTextView;
    private final TextView valueView;
    private final ImageView endImageView;
    private final View divider;
    private final LinearLayout row;
    /**
     * The last id passed to setStartImage; the drawable setters leave it unchanged.
     */
    private int startImage;

    public SelectionButton(Context context) {
        this(context, null);
    }

    public SelectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        row.setPadding(pad, dp(12), pad, dp(12));
        startImageView = new ImageView(context);
        startImageView.setVisibility(GONE);
        LayoutParams imageParams = new LayoutParams(dp(24), dp(24));
        imageParams.setMarginEnd(pad);
        row.addView(startImageView, imageParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subTextView = new TextView(context);
        subTextView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(subTextView);
        // Width 0 with weight 1 lets the text column take the remaining space, pushing the value
        // and end image to the end.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        valueView = new TextView(context);
        valueView.setVisibility(GONE);
        row.addView(valueView);
        endImageView = new ImageView(context);
        endImageView.setVisibility(GONE);
        LayoutParams endParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endParams.setMarginStart(dp(8));
        row.addView(endImageView, endParams);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        divider = new View(context);
        divider.setBackgroundColor(0x1F000000);
        // Math.max keeps the divider at least 1 px high even where 1 dp would round down to 0.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        setClickable(true);
        TypedValue tv = new TypedValue();
        // Without that theme attribute the view gets no pressed background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            setBackgroundResource(tv.resourceId);
        }
        // Reads android:text from XML; a resource reference takes priority over a literal string.
        if (attrs != null) {
            String ns = "http://schemas.android.com/apk/res/android";
            int res = attrs.getAttributeResourceValue(ns, "text", 0);
            String raw = attrs.getAttributeValue(ns, "text");
            if (res != 0) setText(res); else if (raw != null) setText(raw);
        }
    }

    /**
     * The int cast truncates. Example: 16 dp at density 1.5 gives 24 px, while 1 dp at density
     * 0.75 gives 0.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static void setOrHide(TextView view, CharSequence text) {
        view.setText(text);
        // Null and empty text both hide the view, so it takes no space.
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        return titleView.getText();
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setText(@StringRes int resId) {
        titleView.setText(resId);
    }

    /**
     * The size is in pixels, not sp.
     */
    public void setTextSize(int px) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setTextTypeface(int style) {
        // Building on the current typeface keeps its family and changes only the style.
        titleView.setTypeface(Typeface.create(titleView.getTypeface(), style), style);
    }

    public CharSequence getSubText() {
        return subTextView.getText();
    }

    public void setSubText(CharSequence text) {
        setOrHide(subTextView, text);
    }

    public String getValueText() {
        // Returns null when the value is hidden, which includes after setting empty text.
        return valueView.getVisibility() == VISIBLE ? valueView.getText().toString() : null;
    }

    public void setValueText(CharSequence text) {
        setOrHide(valueView, text);
    }

    /** Shows a count with its label, e.g. "3" and "entries", at the end of the row. */
    public void setCountText(String count, String label) {
        // Example: "3" and "entries" show "3 entries"; a null label shows just "3".
        setOrHide(valueView, label == null ? count : count + " " + label);
    }

    /** Sets both the value (shown at the end) and its sub text. */
    public void setTexts(String value, String subText) {
        setValueText(value);
        setSubText(subText);
    }

    public int getStartImage() {
        return startImage;
    }

    public void setStartImage(@DrawableRes int resId) {
        startImage = resId;
        startImageView.setImageResource(resId);
        // Resource id 0 hides the image.
        startImageView.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setStartIcon(@DrawableRes int resId) {
        setStartImage(resId);
    }

    /** Shows a loaded drawable as start image, tinted with the given colour int. */
    public void setImage(Drawable drawable, int color) {
        startImageView.setImageDrawable(drawable);
        startImageView.setImageTintList(ColorStateList.valueOf(color));
        startImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setIconDrawable(Drawable drawable, int color) {
        setImage(drawable, color);
    }

    public void setImageDrawable(Drawable drawable, int color) {
        setImage(drawable, color);
    }

    /** Shows a loaded drawable untinted: index 0 as start image, any other as end image. */
    public void setButtonImage(Drawable drawable, int index) {
        // Index 0 selects the start image; every other index selects the end image.
        ImageView view = index == 0 ? startImageView : endImageView;
        view.setImageDrawable(drawable);
        view.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setEndImage(@DrawableRes int resId, View.OnClickListener listener) {
        endImageView.setImageResource(resId);
        // Clears any old tint; setEndIcon sets its tint after this call.
        endImageView.setImageTintList(null);
        endImageView.setVisibility(resId == 0 ? GONE : VISIBLE);
        endImageView.setOnClickListener(listener);
        // Without a listener the image is not clickable, so touches on it reach the row.
        endImageView.setClickable(listener != null);
    }

    public void setEndIcon(@DrawableRes int resId, View.OnClickListener listener, @ColorRes int colorRes) {
        setEndImage(resId, listener);
        endImageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    /** An end icon with its own action, e.g. copying the value, separate from the row click. */
    public void setActionIcon(@DrawableRes int resId, View.OnClickListener listener) {
        setEndImage(resId, listener);
    }

    public void setDividerColor(Drawable drawable) {
        divider.setBackground(drawable);
    }

    public void setDividerHorizontalMargin(int marginDp) {
        // The params are the LinearLayout ones set when the divider was added in the constructor.
        LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.setMarginStart(dp(marginDp));
        params.setMarginEnd(dp(marginDp));
        divider.setLayoutParams(params);
    }

    public void setIndent(int leftMarginDp, int gravity) {
        // The start padding is the base 16 dp plus the indent; the other paddings stay.
        row.setPaddingRelative(dp(16 + leftMarginDp), row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
        row.setGravity(gravity);
    }

    /** Compact look for rows inside a list: no divider and smaller paddings. */
    public void applyListStyle() {
        divider.setVisibility(GONE);
        // Resets the horizontal padding to 16 dp, which overrides an earlier setIndent.
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
    }

    /** Looks disabled (tinted with the accent colour) but still receives clicks, e.g. to explain a Pro lock. */
    public void setDisabledClickableState(int accentColor) {
        // Only the title fades; the sub text and value take the accent colour.
        titleView.setAlpha(0.5f);
        subTextView.setTextColor(accentColor);
        valueView.setTextColor(accentColor);
        setClickable(true);
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The row fades as a whole, but the divider does not.
        super.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
    }
}
