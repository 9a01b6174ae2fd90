/*
 * Linear layout that inflates a titled icon button and offers setters for its image and title.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.gozo.R;

import app.binding.LayoutHolder;

public class IconButton extends LinearLayout {

    public View root;
    public TextView titleView;
    public ImageView iconView;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public final void init(Context context) {
        // Inflated with the given context into this layout, so root, titleView and iconView are
        // set before any setter can be used.
        LayoutHolder holder = LayoutHolder.inflateWithContext(R.layout.view_icon_button, context, this);

        root = holder.findView(R.id.icon_button);
        titleView = (TextView) holder.findView(R.id.icon_button_title);
        iconView = (ImageView) holder.findView(R.id.icon_button_icon);
    }

    public void setImage(Drawable d) {
        iconView.setImageDrawable(d);
    }

    /**
     * Forwards the listener to the inflated root rather than this layout, so taps on the inner
     * button trigger it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        root.setOnClickListener(l);
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }
}
