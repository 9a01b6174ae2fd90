/*
 * A LinearLayout that inflates a loading-state layout and shows one of seven display states by
 * switching the visibility of a progress bar, a message text, a reload button, an error image and
 * the view itself. setState is the one place that changes these visibilities. initView must run
 * first, because it looks up the child views that setState touches, and it ends by forcing IDLE.
 * The current state survives instance-state saving through SavedState, which writes the enum
 * ordinal into a Parcel and passes it back through setState on restore. setMessage only changes
 * the text, so the message shows only in states that make messageView visible.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendelix.gozo.R;

public class LoadingStateView extends LinearLayout {

    public ProgressBar progressBar;

    public Button reloadButton;

    public TextView messageView;

    public ImageView errorImage;

    /**
     * Null until initView calls setState(IDLE). After that it holds the last applied state, which
     * setState uses to skip repeats and onSaveInstanceState stores.
     */
    public State state;

    public LoadingStateView(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        // Inflating with this as the root attaches the layout's children directly to this view, so
        // the findViewById calls below find them.
        inflate(context, R.layout.ooi_details_module_loading_state, this);

        setOrientation(VERTICAL);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        reloadButton = (Button) findViewById(R.id.button_reload);
        messageView = (TextView) findViewById(R.id.text_message);
        errorImage= (ImageView) findViewById(R.id.error_image);

        // setState(IDLE) below overrides both of these at once: it hides the progress bar, the
        // reload button and the whole view.
        progressBar.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);

        // The state field is still null here, so setState's inequality check passes and IDLE is
        // applied; the view therefore starts out GONE.
        setState(State.IDLE);
    }

    public State getState() {
        return state;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Only a SavedState built by onSaveInstanceState carries a state. Any other Parcelable
        // goes straight to the superclass.
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            // The restored state goes through setState. If it equals the current state, nothing is
            // changed, because the views already show it.
            setState(savedState.state);
            super.onRestoreInstanceState(savedState.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // Wrapping the superclass state keeps the framework's own saved data inside the returned
        // object, and getSuperState unwraps it on restore.
        SavedState savedState = new SavedState(parcelable);
        savedState.state = this.state;
        return savedState;
    }

    public void setMessage(final String message) {
        messageView.setText(message);
    }

    public void setOnReloadClickListener(final OnClickListener onReloadClickListener) {
        reloadButton.setOnClickListener(onReloadClickListener);
    }

    /**
     * Null and repeated states are ignored. Every branch sets all five visibilities, so the result
     * never depends on the previous state. For example, ERRONEOUS_MESSAGE shows the message and
     * the reload button and hides the progress bar and the image.
     */
    public void setState(final State state) {
        if (this.state != state && state != null) {
            this.state = state;

            switch (state) {
                case BUSY:
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.GONE);
                    errorImage.setVisibility(GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case BUSY_MESSAGE:
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    errorImage.setVisibility(GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case ERRONEOUS:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case ERRONEOUS_MESSAGE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case ERRONEOUS_ICON:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(VISIBLE);
                    setVisibility(View.VISIBLE);
                    break;
                case IDLE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.GONE);
                    errorImage.setVisibility(GONE);
                    // IDLE is the only state that hides the whole view. IDLE_MESSAGE keeps the
                    // view visible so that only the text shows.
                    setVisibility(View.GONE);
                    break;
                // This branch hides errorImage as well, so coming from ERRONEOUS_ICON the image
                // does not stay visible.
                case IDLE_MESSAGE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    errorImage.setVisibility(GONE);
                    setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------------------

    public enum State {

        /**
         * SavedState stores ordinal() and reads it back with values()[i]. Reordering these
         * constants therefore changes which state an already-saved parcel restores to: IDLE is 0
         * and ERRONEOUS_ICON is 6.
         */
        IDLE, BUSY, ERRONEOUS, IDLE_MESSAGE, BUSY_MESSAGE, ERRONEOUS_MESSAGE, ERRONEOUS_ICON;

        /**
         * Returns a new array in declaration order, with the same contents as values().
         */
        public static State[] all() {
            return new State[] { IDLE, BUSY, ERRONEOUS, IDLE_MESSAGE, BUSY_MESSAGE, ERRONEOUS_MESSAGE, ERRONEOUS_ICON };
        }

        /**
         * Each constant falls into exactly one of isIdle, isBusy and isErroneous: two idle, two
         * busy and three erroneous.
         */
        public boolean isIdle() {
            return this == IDLE || this == IDLE_MESSAGE;
        }

        public boolean isBusy() {
            return this == BUSY || this == BUSY_MESSAGE;
        }

        public boolean isErroneous() {
            return this == ERRONEOUS || this == ERRONEOUS_MESSAGE || this == ERRONEOUS_ICON;
        }

    }

    /**
     * Parcel layout: the superclass data followed by one int ordinal. The Parcel constructor must
     * read in the same order that writeToParcel writes.
     */
    public static class SavedState extends View.BaseSavedState {
        public State state;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // The superclass constructor has already consumed its part of the parcel, so the next
            // int is the ordinal.
            this.state = State.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.state.ordinal());
        }

        /**
         * Android rebuilds a Parcelable through its public static CREATOR field, which is how
         * SavedState(Parcel) gets called.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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
