package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class SearchToolbarEditText extends AppCompatEditText {

    /**
     * Hook that sees keys before the input method does.
     */
    public interface KeyPreImeListener {

        boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }

    public KeyPreImeListener keyPreImeListener;

    /**
     * Gives the key pre-IME listener the first chance to consume the event, e.g. the back key.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A listener returning true consumes the key; otherwise normal pre-IME handling runs, such
        // as the IME closing itself on back.
        if (keyPreImeListener != null && keyPreImeListener.handleKeyPreIme(keyCode, event)) {
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Overridden so performClick is called from the touch listener explicitly.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context
     * 		The Context the view is running in, through which it can
     * 		access the current theme, resources, etc.
     * @param attrs
     * 		The attributes of the XML tag that is inflating the view.
     */
    public SearchToolbarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
