/*
 * Material card holding one single-line text view with its icon on the start side. The card can
 * show and hide itself instantly, by scaling or by sliding down, and it carries its text and icon
 * through saved instance state. The active flag is the logical visibility: it gates clickability
 * through the setClickable override and sets the direction of each animation. The two pending
 * flags stop a show or hide from being started again while its animation still runs.
 */
package com.zendelix.showcase.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.card.MaterialCardView;
import com.zendelix.gozo.R;

import androidx.core.content.res.ResourcesCompat;

import app.shell.StyleableIds;

/**
 * Displays an icon to the left of the text or to the right, depending on layout direction.
 *
 * @see TextView#getCompoundDrawables
 */
public class CardTextView extends MaterialCardView {

    @NonNull
    public TextView textView;
    public int imageResId;
    /**
     * True only while nothing has set the text or icon since construction. Restoring saved state
     * is skipped once it is false, so state from before recreation never overwrites newer content.
     */
    public boolean textRestorable;
    /**
     * Each flag is set when its animation starts and cleared by that animation's listener on end
     * or cancel.
     */
    public boolean hidePending;
    public boolean showPending;
    public boolean active;

    public CardTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_card_text_view, this);

        textView = (TextView) findViewById(R.id.card_text_view_text);
        textView.setSingleLine();

        // The starting logical state follows the visibility given in the layout, and clickability
        // follows it.
        active = getVisibility() == View.VISIBLE;
        setClickable(active);

        // Resolves the theme's selectable item background and sets it as the foreground, giving
        // touch feedback drawn over the content.
        TypedValue value = new TypedValue();
        getContext().getTheme()
                .resolveAttribute(com.huawei.wearengine.R.attr.selectableItemBackground, value, true);
        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), value.resourceId, getContext().getTheme()));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CardTextView);
            CharSequence text = a.getText(2);
            if (text != null) {
                textView.setText(text);
            }
            // A zero from an attribute means unset, so max width, text colour and padding are
            // applied only when non-zero. A fully transparent colour, whose value is 0, therefore
            // cannot be set this way.
            int maxWidth = a.getDimensionPixelSize(4, 0);
            if (maxWidth != 0) {
                textView.setMaxWidth(maxWidth);
            }
            int textColor = a.getColor(3, 0);
            if (textColor != 0) {
                textView.setTextColor(textColor);
            }
            int drawableId = a.getResourceId(0, 0);
            // Called even when the attribute is absent; with 0 it only records the id and leaves
            // the text view's drawables alone.
            setImageResource(drawableId);
            int padding = a.getDimensionPixelSize(1, 0);
            if (padding != 0) {
                textView.setCompoundDrawablePadding(padding);
            }

            a.recycle();
        }

        // Must come last, because setImageResource above clears the flag.
        textRestorable = true;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    @NonNull
    public TextView getTextView() {
        return textView;
    }

    /**
     * Cancels whatever runs on this view's animator, then sets start values and targets for the
     * type and returns the animator unstarted; type 0 only cancels. Callers must update
     * this.active first, because it decides the direction.
     */
    public final ViewPropertyAnimator createAnimator(int animationType) {
        ViewPropertyAnimator animator = animate();
        animator.cancel();

        switch (animationType) {
            case 0:
                break;
            // Type 1 clears any slide offset and scales from 0 to 1 when showing, or from 1 to 0
            // when hiding.
            case 1:
                setTranslationY(0);
                setScaleX(active ? 0 : 1);
                setScaleY(active ? 0 : 1);
                animator.scaleY(active ? 1 : 0)
                        .scaleX(active ? 1 : 0);
                break;
            case 2:
                setScaleX(1);
                setScaleY(1);
                // Type 2 slides by the full height including padding: on show it comes up from
                // below into place, and on hide it moves back down. For example, a measured height
                // of 40 with top and bottom padding of 8 moves 56 pixels.
                int height = getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                setTranslationY(active ? height : 0);
                animator.translationY(active ? 0 : height);
                break;

        }
        return animator;
    }

    /**
     * Shows or hides the view, animated according to the given animation type (0 for none).
     */
    public void setActiveAnimated(int animationType, boolean active) {
        // Runs before this.active is updated, so when turning on it still yields false; the call
        // at the end applies the new state.
        setClickable(active);

        if (this.active == active) {
            return;
        }
        this.active = active;

        switch (animationType) {
            // Instant change: cancels any running animation, clears both pending flags and snaps
            // scale, offset and visibility straight to the values an animated hide or show ends
            // at.
            case 0:
                createAnimator(animationType);
                hidePending = false;
                showPending = false;
                setScaleY(1);
                setScaleX(1);
                setTranslationY(0);
                if (this.active) {
                    setScaleY(1);
                    setScaleX(1);
                    setTranslationY(0);
                    setVisibility(View.VISIBLE);
                } else {
                    setScaleY(0);
                    setScaleX(0);
                    setTranslationY(getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
                    setVisibility(View.INVISIBLE);
                }
                break;

            default:
                if (active) {
                    // A show already under way is not restarted, and visibility is set at once so
                    // the animation can be seen.
                    if (!showPending) {
                        showPending = true;
                        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                CardTextView.this.showPending = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                CardTextView.this.showPending = false;
                            }
                        };
                        createAnimator(animationType)
                                .setListener(listener)
                                .start();
                    }
                    this.setVisibility(View.VISIBLE);
                } else {
                    // The view becomes invisible only when the hide animation ends, so it stays
                    // drawn while shrinking or sliding out. If the hide is cancelled instead, it
                    // stays visible.
                    if (!hidePending) {
                        hidePending = true;
                        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                CardTextView.this.hidePending = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                CardTextView.this.hidePending = false;
                                CardTextView.this.setVisibility(View.INVISIBLE);
                            }
                        };
                        createAnimator(animationType)
                                .setListener(listener)
                                .start();
                    }
                }
                break;
        }
        setClickable(this.active);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        // Applied only while nothing has set the text or icon since construction.
        if (textRestorable) {
            textView.setText(savedState.text);
            setImageResource(savedState.imageResId);
        }
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Stores the text as a plain String, so spans or styling are not restored.
        savedState.text = textView.getText()
                .toString();
        savedState.imageResId = imageResId;
        return savedState;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clickable only while active, whatever the caller asks, so a hidden card ignores taps.
        super.setClickable(clickable && active);
    }

    public void setCompoundDrawablePadding(int padding) {
        textView.setCompoundDrawablePadding(padding);
    }

    /**
     * Clears textRestorable and records the id for saved state even when it is 0.
     */
    public void setImageResource(int resId) {
        textRestorable = false;
        imageResId = resId;
        if (resId != 0) {
            // In a right-to-left configuration the icon goes on the right, otherwise on the left,
            // so it leads the text. The direction comes from the resource configuration, not from
            // the view's own layout direction.
            if (getResources().getConfiguration()
                    .getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            }
        }
    }

    public void setText(@StringRes int resId) {
        textRestorable = false;
        textView.setText(resId);
    }

    public void setTextColor(@ColorInt int textColor) {
        textView.setTextColor(textColor);
    }

    public void setTextMaxWidth(int maxWidth) {
        textView.setMaxWidth(maxWidth);
    }

    public void setTypeface(Typeface typeface) {
        if (typeface == null) {
            return;
        }
        textView.setTypeface(typeface);
    }

    public void setText(CharSequence text) {
        textRestorable = false;
        textView.setText(text);
        // Marks the text view selected, which TextView requires before a marquee ellipsis scrolls.
        textView.setSelected(true);
    }

    /**
     * A {@link View.BaseSavedState} that holds the text and image resource of this view.
     */
    public static class SavedState extends BaseSavedState {

        public String text;
        public int imageResId;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            text = in.readString();
            imageResId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
            out.writeInt(imageResId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
