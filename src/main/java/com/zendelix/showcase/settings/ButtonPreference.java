/*
 * Adds a settings row whose layout button shows the preference title. Button taps reach a listener
 * that can be swapped at any time, because the button always calls this object, and this object
 * forwards to whatever clickListener is set.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zendelix.gozo.R;

public class ButtonPreference
    extends Preference
    implements View.OnClickListener
{
    /**
     * Null until setClickListener is called; taps before then are ignored.
     */
    public View.OnClickListener clickListener;

    public ButtonPreference(
        Context context,
        AttributeSet attrs,
        int defStyleAttr,
        int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonPreference(
        Context context,
        AttributeSet attrs,
        int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ButtonPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonPreference(Context context)
    {
        super(context);
    }

    public void setClickListener(View.OnClickListener listener)
    {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Null when the bound layout has no such button, and then no title or click handling is
        // set.
        Button button = (Button) holder.itemView.findViewById(R.id.preference_button);
        if (button != null) {
            button.setText(getTitle());
            // Registers this object rather than clickListener, so a listener set after binding
            // still gets the taps.
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
