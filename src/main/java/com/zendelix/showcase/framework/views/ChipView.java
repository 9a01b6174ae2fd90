/*
 * Pill-shaped chip built from two nested white rounded backgrounds: the outer one on this view
 * acts as the outline, and the inner one on the chip container as the fill. Each is coloured by a
 * multiply filter, so the white turns into exactly the given colour. Corner radii follow the
 * height in onSizeChanged. The icon and close icon take their tint from the current text colour
 * through applyTextTint, so each text colour setter re-tints them.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.shell.StyleableIds;
import app.ui.fragments.TextViewHelper;

import app.extensions.ViewExtensionsKt;

public class ChipView extends LinearLayout {

    public LinearLayout chipContainer;
    public ImageView iconView;
    public TextView textView;
    public ImageView closeView;

    public ChipView(Context context) {
        super(context);
        init(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_chip, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable force-dark (if available)
            setForceDarkAllowed(false);
        }

        chipContainer = (LinearLayout) findViewById(R.id.chip_container);
        iconView = (ImageView) findViewById(R.id.chip_icon);
        textView = (TextView) findViewById(R.id.chip_text);
        ViewExtensionsKt.setMediumTypeface(textView);
        closeView = (ImageView) findViewById(R.id.chip_close);

        // Outer and inner backgrounds are separate drawables so their colour filters can differ.
        // Both must stay PaintDrawable, because the colour setters and onSizeChanged cast to it.
        PaintDrawable background = new PaintDrawable(Color.WHITE);
        chipContainer.setGravity(Gravity.CENTER);
        chipContainer.setBackground(new PaintDrawable(Color.WHITE));
        chipContainer.setClipToOutline(true);
        int horizontalPadding = DimensionUtils.dpToPixelSize(getContext(), 8);
        int verticalPadding = DimensionUtils.dpToPixelSize(getContext(), 5);
        chipContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        setGravity(Gravity.CENTER);
        setBackground(background);
        setClipToOutline(true);

        TypedValue value = new TypedValue();
        getContext().getTheme()
                .resolveAttribute(com.huawei.wearengine.R.attr.selectableItemBackground, value, true);
        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), value.resourceId, getContext().getTheme()));

        // Attributes are applied in order, and a later step overrides an earlier one. First the
        // icon, then the colour at index 2 (which also sets the outline), then the outline at
        // index 5. Last, the colour at index 3 sets fill and outline, but only in dark mode.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ChipView);
            int icon = a.getResourceId(4, 0);
            if (icon != 0) {
                setIcon(icon);
            }
            int lightOutlineColor = a.getColor(2, 0);
            if (lightOutlineColor != 0) {
                setColor(lightOutlineColor);
            }
            int darkOutlineColor = a.getColor(5, 0);
            if (darkOutlineColor != 0) {
                setOutlineColor(darkOutlineColor);
            }
            int darkColor = a.getColor(3, 0);
            if (darkColor != 0 && ViewLayoutUtils.isDarkMode(context)) {
                setColor(darkColor);
            }
            CharSequence text = a.getText(6);
            if (text != null) {
                setText(text);
            }
            // Without an explicit text colour, the icons still take the text view's current colour
            // from the layout.
            int lightTextColor = a.getColor(7, 0);
            if (lightTextColor != 0) {
                setTextColor(lightTextColor);
            } else {
                applyTextTint();
            }
            int darkTextColor = a.getColor(8, 0);
            if (darkTextColor != 0 && ViewLayoutUtils.isDarkMode(context)) {
                setTextColor(darkTextColor);
            } else {
                applyTextTint();
            }
            int closableIcon = a.getResourceId(0, 0);
            if (closableIcon != 0) {
                setClosableIcon(closableIcon);
            }
            // Applied every time, so it overrides any visibility setClosableIcon gave the close
            // view; the default of false hides it.
            boolean closeable = a.getBoolean(1, false);
            setCloseable(closeable);

            a.recycle();
        }
    }

    /**
     * A null drawable hides the icon; size caps both its maximum width and height, in pixels.
     */
    public void setIconDrawable(Drawable iconDrawable, int size) {
        iconView.setVisibility(iconDrawable != null ? VISIBLE : GONE);
        iconView.setImageDrawable(iconDrawable);
        iconView.setMaxHeight(size);
        iconView.setMaxWidth(size);
    }

    /**
     * Multiply blends the close icon with the text colour, while src-atop paints the icon entirely
     * in the text colour, keeping only its shape.
     */
    public final void applyTextTint() {
        closeView.setColorFilter(textView.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
        iconView.clearColorFilter();
        iconView.setColorFilter(textView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
    }

    public void setTextPadding(int start, int top, int end, int bottom) {
        textView.setPaddingRelative(start, top, end, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outer radius is a quarter of the height and the inner one 1.5dp less, so the inner
        // corners sit inside the outline. At a height of 40 pixels the outer radius is 10 pixels.
        PaintDrawable background = (PaintDrawable) getBackground();
        if (background != null) {
            background.setCornerRadius(h / 4.0f);
        }
        PaintDrawable chipBackground = (PaintDrawable) chipContainer.getBackground();
        if (chipBackground != null) {
            chipBackground.setCornerRadius(h / 4.0f - DimensionUtils.dpToPixels(getContext(), 1.5f));
        }
    }

    /**
     * Resource 0 hides the close view.
     */
    public void setClosableIcon(int resId) {
        closeView.setVisibility(resId != 0 ? VISIBLE : GONE);
        closeView.setImageResource(resId);
    }

    /**
     * Colorize {@link #closeView} with the given color resource.
     */
    public void setClosableIconColor(@ColorRes int resId) {
        // Filters the drawable currently shown, so it must follow setClosableIcon. A drawable
        // loaded later by setClosableIcon is not filtered by this call.
        final Drawable drawable = closeView.getDrawable();
        if (drawable == null) {
            return;
        }

        drawable.setColorFilter(getContext().getColor(resId), PorterDuff.Mode.SRC_ATOP);
        closeView.setImageDrawable(drawable);
    }

    public void setCloseable(boolean closeable) {
        closeView.setVisibility(closeable ? VISIBLE : GONE);
    }

    /**
     * Colours both outline and fill, so call setOutlineColor afterwards for a different outline.
     * Multiplying onto white yields the colour itself.
     */
    public void setColor(int color) {
        setOutlineColor(color);
        ((PaintDrawable) chipContainer.getBackground()).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setColorRes(@ColorRes int resId) {
        setColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Null clears the text; otherwise the helper renders the text as HTML with links.
     */
    public void setHtmlText(CharSequence text) {
        if (text != null) {
            TextViewHelper.setHtmlTextWithLinks(textView, text.toString(), false);
        } else {
            textView.setText("");
        }
    }

    /**
     * Resource 0 hides the icon view.
     */
    public void setIcon(int resId) {
        iconView.setVisibility(resId != 0 ? VISIBLE : GONE);
        iconView.setImageResource(resId);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    public void setOutlineColor(int color) {
        ((PaintDrawable) getBackground()).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setOutlineColorRes(@ColorRes int resId) {
        setOutlineColor(ContextCompat.getColor(getContext(), resId));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
        applyTextTint();
    }

    public void setTextColorRes(@ColorRes int resId) {
        textView.setTextColor(ContextCompat.getColor(getContext(), resId));
        applyTextTint();
    }

}
