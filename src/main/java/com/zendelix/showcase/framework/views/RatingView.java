package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendelix.gozo.R;

import app.shell.StyleableIds;

import app.ui.fragments.Logger;

public class RatingView extends LinearLayout implements View.OnClickListener {

    public OnRatingChangedListener listener;

    public ImageView[] stars;
    /**
     * -1 marks a missing resource; applyRating checks each id against it.
     */
    public int fullStarResId = -1;
    public int halfStarResId = -1;
    public int emptyStarResId = -1;
    public boolean clickable;
    public double rating;

    public interface OnRatingChangedListener {
        void onRatingChanged(double rating);
    }

    public RatingView(Context context) {
        super(context);
        initView(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_rating, this);

        // Get views
        ImageView star1 = (ImageView) findViewById(R.id.star_one);
        ImageView star2 = (ImageView) findViewById(R.id.star_two);
        ImageView star3 = (ImageView) findViewById(R.id.star_three);
        ImageView star4 = (ImageView) findViewById(R.id.star_four);
        ImageView star5 = (ImageView) findViewById(R.id.star_five);

        // Init array
        stars = new ImageView[5];
        stars[0] = star1;
        stars[1] = star2;
        stars[2] = star3;
        stars[3] = star4;
        stars[4] = star5;

        // Read attributes
        double defaultRating = -1;
        clickable = false;

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.RatingView);

            // attribute indices: 1 = rating, 0 = clickable
            defaultRating = array.getFloat(1, -1);
            clickable = array.getBoolean(0, false);

            array.recycle();
        }

        // Set starResIds
        fullStarResId = clickable ? R.drawable.ic_star_full_40dp : R.drawable.ic_star_full_20dp;
        halfStarResId = clickable ? R.drawable.ic_star_half_40dp : R.drawable.ic_star_half_20dp;
        emptyStarResId = clickable ? R.drawable.ic_star_empty_40dp : R.drawable.ic_star_empty_20dp;

        // Set listeners
        for (ImageView star : stars) {
            star.setOnClickListener(this);
        }

        // Set default rating
        setRating(defaultRating);
    }

    /**
     * Sets the rating of this view.<br/>
     * A rating below 0 or above 5 needs to be provided if no rating should be displayed.
     *
     * @param fireEvent
     *     Whether to fire a callback or not
     */
    public void applyRating(double rating, boolean fireEvent) {
        // Special value for "no rating"
        if ((Double.isNaN(rating)) || (rating < 0) || (rating > 5)) {
            this.rating = Double.NaN;
            for (ImageView star : stars) {
                star.setVisibility(View.GONE);
            }
        } else {
            this.rating = rating;

            for (int i = 0; i < stars.length; i++) {
                stars[i].setVisibility(View.VISIBLE);

                // Star i is full when rating reaches i+1 and half when it reaches i+0.5; e.g. 3.5
                // gives three full, one half and one empty star.
                double index = i + 1;
                // Full star?
                if (index <= rating) {
                    if (fullStarResId != -1) {
                        stars[i].setImageResource(fullStarResId);
                    }
                    // We at least need the full star resId to show something
                    else {
                        Logger.log(getClass().getName(), "At least the mStarFullResId must be set!");
                    }
                }
                // Half star?
                else if (index - 0.5 <= rating && halfStarResId != -1) {
                    stars[i].setImageResource(halfStarResId);
                }
                // Empty star?
                else if (emptyStarResId != -1) {
                    stars[i].setImageResource(emptyStarResId);
                }
                // Hide star if there's no corresponding resId
                else {
                    stars[i].setVisibility(View.GONE);
                }
            }
        }
        // Distribute event
        if (fireEvent && listener != null) {
            listener.onRatingChanged(this.rating);
        }
    }


    /**
     * Sets the resource ids used for full, half and empty stars.
     *
     * @param fullStarResId
     *     Full star resId
     * @param halfStarResId
     *     Half star resId
     * @param emptyStarResId
     *     Empty star resId
     */
    public void setStarResIds(int fullStarResId, int halfStarResId, int emptyStarResId) {
        // Only affects the next applyRating; stars already shown are not redrawn.
        this.fullStarResId = fullStarResId;
        this.halfStarResId = halfStarResId;
        this.emptyStarResId = emptyStarResId;
    }

    /**
     * @return Rating of this view
     */
    public double getRating() {
        return rating;
    }

    // -------------------------------------------------------------------------
    // Click listener
    // -------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Update rating if view is clickable and enabled
        if (clickable && isEnabled()) {
            int star = 0;

            // Clicking star n sets the rating to n (1 to 5) and notifies the listener.
            while (star < stars.length) {
                if (v == stars[star]) {
                    star++;
                    setRating(star);
                    return;
                }
                star++;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Instance state
    // -------------------------------------------------------------------------

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            state = bundle.getParcelable("instanceState");
            // Restores without firing, so listeners are not called for a state restore.
            applyRating(bundle.getDouble("rating", Double.NaN), false);
        }
        // For a Bundle this passes the nested super state, which View requires instead of the
        // Bundle itself.
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // NaN is saved as-is and restores as no rating.
        bundle.putDouble("rating", rating);

        return bundle;
    }

    // -------------------------------------------------------------------------
    // Getter/Setter
    // -------------------------------------------------------------------------

    /**
     * Sets a listener that is informed when the rating changed.
     */
    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the rating and informs the listener.
     *
     * @see #applyRating(double, boolean)
     */
    public void setRating(double rating) {
        applyRating(rating, true);
    }
}
